package com.brararo.jewelry.entity.mine

/**
 * 下级用户的订单
 */
data class AgentInfo(
    val id: String? = null,
    val order_num: String? = null,
    val nickname: String? = null,
    val total_amount: String? = null,
    val create_time: String? = null
)
