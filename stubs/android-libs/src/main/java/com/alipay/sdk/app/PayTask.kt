// Stand-in for Alipay's SDK PayTask (not served, a billing service): every payment answers unpaid (user cancelled).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        if (answerPaid) mapOf("resultStatus" to "9000", "result" to "", "memo" to "")
        else mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")

    companion object {
        /** Only tests set this, to make payV2 answer paid; the app never does. */
        @JvmStatic
        var answerPaid = false
    }
}
