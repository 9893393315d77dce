package com.brararo.jewelry.entity.mine

/**
 * 客服联系方式
 */
data class Custom(
    val name: String? = null,
    val mobile: String? = null
)
