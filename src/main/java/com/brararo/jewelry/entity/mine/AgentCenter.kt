/*
 * Agent center summary of nickname, avatar, level text, invite code, money and this month's
 * performance.
 */
package com.brararo.jewelry.entity.mine

data class AgentCenter(
    val nickname: String? = null,
    val avatar: String? = null,
    val level_text: String? = null,
    val invite_code: String? = null,
    val money: String? = null,
    val this_month_performance: String? = null
)
