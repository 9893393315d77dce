/*
 * One withdrawal history row with id, money, type, status text and creation time.
 */
package com.brararo.jewelry.entity.mine

data class WithdrawRecord(
    val id: String? = null,
    val money: String? = null,
    val withdrawal_type: String? = null,
    val status_text: String? = null,
    val create_time: String? = null
)
