/*
 * Holds one sub-agent's profile and monthly performance, all as nullable strings defaulting to
 * null.
 */
package com.brararo.jewelry.entity.mine

data class SubAgent(
    val id: String? = null,
    val level: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val mobile: String? = null,
    val level_text: String? = null,
    val this_month_performance: String? = null
)
