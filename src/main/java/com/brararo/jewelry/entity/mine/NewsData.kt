/*
 * System message whose Int id and is_read both default to 0.
 */
package com.brararo.jewelry.entity.mine

data class NewsData(
    val id: Int = 0,
    val title: String? = null,
    val content: String? = null,
    val create_time: String? = null,
    val is_read: Int = 0
)
