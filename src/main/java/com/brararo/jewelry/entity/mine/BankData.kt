/*
 * Bank account record: id plus withdrawal name, bank name and bank number.
 */
package com.brararo.jewelry.entity.mine

data class BankData(
    val id: String? = null,
    val withdrawal_name: String? = null,
    val withdrawal_bank_name: String? = null,
    val withdrawal_bank_num: String? = null
)
