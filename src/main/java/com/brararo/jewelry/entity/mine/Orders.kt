/*
 * Holds one order as nullable values that default to null, so any field may be absent.
 */
package com.brararo.jewelry.entity.mine

/**
 * Amounts and flags stay strings; goods_list's contents can change despite val.
 */
data class Orders(
    val id: String? = null,
    val order_num: String? = null,
    val total_amount: String? = null,
    val total_stage: String? = null,
    val date_stage: String? = null,
    val amount_stage: String? = null,
    val status: String? = null,
    val return_status: String? = null,
    val can_apply_refund: String? = null,
    val paid_stage: String? = null,
    val goods_list: MutableList<OrderGoods>? = null,
    val pay_type: String? = null,
    val pay_offline_type: String? = null
)
