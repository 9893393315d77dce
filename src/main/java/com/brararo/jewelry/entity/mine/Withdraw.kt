/*
 * Withdrawal settings: balances, allowed withdrawal_type codes, the rate text and Double min and
 * max limits; the three isBind flags are vars so they can be set after parsing.
 */
package com.brararo.jewelry.entity.mine

data class Withdraw(
    val money: String? = null,
    val profit_money: String? = null,
    val day: String? = null,
    /**
     * 可用的提现方式：1 支付宝 2 微信 3 银行卡
     */
    val withdrawal_type: List<String>? = null,
    val withdrawalRate: String? = null,
    val withdrawalMin: Double? = null,
    val withdrawalMax: Double? = null,
    var isBindAliPay: Boolean? = null,
    var isBindWechat: Boolean? = null,
    var isBindBank: Boolean? = null
)
