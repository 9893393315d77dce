/*
 * Receives WeChat's callbacks and then finishes. Only a SendAuth response with ERR_OK posts a
 * successful ThirdLoginEvent carrying the auth code. Any other response, including a cancel, posts
 * a failure with an empty code.
 */
package com.brararo.jewelry.wxapi

import android.app.Activity
import android.os.Bundle
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.bus.ThirdLoginEvent
import com.brararo.jewelry.config.Constant
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录回调：把授权结果发到 RxBus
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes at once when the intent is not one the WeChat API can handle.
        if (!WXAPIFactory.createWXAPI(this, Constant.wxAppId).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            RxBus.post(ThirdLoginEvent(true, resp.code))
        } else {
            RxBus.post(ThirdLoginEvent(false, ""))
        }
        finish()
    }
}
