/*
 * Receives WeChat's pay answer. onCreate hands the launching intent to the WeChat API, which
 * passes it on to onReq or onResp. onResp turns a pay response's error code into a PayResult
 * posted on RxBus. onReq, onResp and an intent the API does not handle each finish the activity.
 */
package com.brararo.jewelry.wxapi

import android.app.Activity
import android.os.Bundle
import com.brararo.jewelry.R
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.utils.PayResult
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调：把支付结果发到 RxBus
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WXAPIFactory.createWXAPI(this, Constant.wxAppId).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A null resp also fails this check, so resp is non-null inside the when; any other
        // response type posts nothing.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            RxBus.post(
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> PayResult(true, getString(R.string.pay_success))
                    BaseResp.ErrCode.ERR_USER_CANCEL -> PayResult(false, getString(R.string.wx_pay_cancel))
                    else -> PayResult(false, getString(R.string.wx_pay_fail))
                }
            )
        }
        finish()
    }
}
