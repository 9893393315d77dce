/*
 * Banner entry with an id and an image URL, which BannerHolder loads.
 */
package com.brararo.jewelry.entity.home

data class Banner(
    val id: String? = null,
    val image: String? = null
)
