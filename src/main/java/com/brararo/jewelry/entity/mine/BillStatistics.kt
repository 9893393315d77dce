/*
 * Bill totals as strings: overall, paid, unpaid and overdue amounts.
 */
package com.brararo.jewelry.entity.mine

data class BillStatistics(
    val total_amount: String? = null,
    val paid_amount: String? = null,
    val unpaid_amount: String? = null,
    val overdue_amount: String? = null
)
