/*
 * Payment result fields, all nullable and defaulting to null, with an untyped data field.
 */
package com.brararo.jewelry.entity

data class BillPay(
    val pay_type: String? = null,
    val funds_num: String? = null,
    val orders_id: String? = null,
    val order_num: String? = null,
    val data: Any? = null
)
