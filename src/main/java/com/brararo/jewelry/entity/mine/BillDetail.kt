/*
 * Bill summary for one order: total amount, stage counts, per-stage amount and date, and unpaid
 * amount, all held as strings.
 */
package com.brararo.jewelry.entity.mine

data class BillDetail(
    val orders_id: String? = null,
    val order_num: String? = null,
    val total_amount: String? = null,
    val total_stage: String? = null,
    val paid_stage: String? = null,
    val amount_stage: String? = null,
    val date_stage: String? = null,
    val unpaid_amount: String? = null
)
