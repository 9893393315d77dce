package com.brararo.jewelry.entity.mine

/**
 * status: 1 代理中 2 等待审核 3 审批不通过 4 代理码未申请
 */
data class Agent(
    val status: String? = null
)
