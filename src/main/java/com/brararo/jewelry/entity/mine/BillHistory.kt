/*
 * One payment record of an order's bill: stage number, status, paid amount and pay time.
 */
package com.brararo.jewelry.entity.mine

data class BillHistory(
    val id: String? = null,
    val orders_id: String? = null,
    val order_num: String? = null,
    val stage_num: String? = null,
    val status: String? = null,
    val pay_amount: String? = null,
    val pay_time: String? = null
)
