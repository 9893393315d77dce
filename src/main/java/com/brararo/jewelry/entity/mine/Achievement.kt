package com.brararo.jewelry.entity.mine

/**
 * 月度销售额
 */
data class Achievement(
    val month: String? = null,
    val total_amount: String? = null
)
