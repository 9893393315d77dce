/*
 * Starts Alipay and WeChat payments and defines the data both sides exchange. aliPay blocks on a
 * worker thread inside the Alipay SDK and reports back on the UI thread through its callbacks.
 * wxPay only sends the request, and the outcome arrives later as a PayResult on RxBus.
 */
package com.brararo.jewelry.utils

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import com.brararo.jewelry.config.Constant
import com.google.gson.annotations.SerializedName
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付结果，由 WXPayEntryActivity 通过 RxBus 发出
 */
data class PayResult(val paySuccess: Boolean, val payDesc: String)

/**
 * 服务端返回的微信支付参数
 */
data class WXPayEntity(
    val appid: String? = null,
    val partnerid: String? = null,
    val prepayid: String? = null,
    val noncestr: String? = null,
    val timestamp: String? = null,
    @SerializedName("package")
    val packageValue: String? = null,
    val sign: String? = null
)

object PayUtils {

    /**
     * 支付宝支付，在子线程调起，结果回到主线程
     */
    fun aliPay(activity: Activity, orderInfo: String, success: () -> Unit, fail: (String) -> Unit) {
        Thread {
            val result = PayTask(activity).payV2(orderInfo, true)
            activity.runOnUiThread {
                // Only resultStatus 9000 counts as success. Any other code fails with the SDK
                // memo, or with 支付失败 when the memo is missing or empty.
                if (result["resultStatus"] == "9000") {
                    success()
                } else {
                    fail(result["memo"].orEmpty().ifEmpty { "支付失败" })
                }
            }
        }.start()
    }

    /**
     * 微信支付，结果由 WXPayEntryActivity 通过 RxBus 发出 PayResult
     */
    fun wxPay(context: Context, entity: WXPayEntity) {
        // The app id is registered before the request is sent. Every PayReq field is copied
        // unchanged from the server-supplied WXPayEntity.
        val api = WXAPIFactory.createWXAPI(context, Constant.wxAppId)
        api.registerApp(Constant.wxAppId)
        api.sendReq(PayReq().apply {
            appId = entity.appid
            partnerId = entity.partnerid
            prepayId = entity.prepayid
            nonceStr = entity.noncestr
            timeStamp = entity.timestamp
            packageValue = entity.packageValue
            sign = entity.sign
        })
    }
}
