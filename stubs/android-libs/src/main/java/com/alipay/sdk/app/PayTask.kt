// Stand-in for Alipay's SDK PayTask (not served, a billing service): every payment answers unpaid (user cancelled).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
}
