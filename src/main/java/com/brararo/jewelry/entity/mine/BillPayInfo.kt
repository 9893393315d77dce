/*
 * Payment info that wraps an optional Order with Double amounts; discount_amount is a var so it
 * can be filled in after parsing.
 */
package com.brararo.jewelry.entity.mine

data class BillPayInfo(
    val order: Order? = null
) {
    data class Order(
        val orders_id: String? = null,
        val order_num: String? = null,
        val unpaid_amount: Double? = null,
        /**
         * 提前还款时免去的比例，例如 0.3
         */
        val advanceRate: Double? = null,
        /**
         * 提前还款应付金额，由 OrderViewModel.billPayInfo 计算
         */
        var discount_amount: Double? = null
    )
}
