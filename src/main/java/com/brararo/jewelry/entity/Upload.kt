/*
 * Upload response holding a nullable list of URL strings.
 */
package com.brararo.jewelry.entity

data class Upload(
    val url: List<String>? = null
)
