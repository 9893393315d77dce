/*
 * Starts WeChat authorization with the snsapi_userinfo scope and the state wx_login. The result
 * comes back through the WeChat callback activity, not through this method.
 */
package com.brararo.jewelry.utils

import android.content.Context
import com.brararo.jewelry.config.Constant
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object ThirdLoginUtils {

    /**
     * 微信授权登录，结果由 WXEntryActivity 通过 RxBus 发出 ThirdLoginEvent
     */
    fun wxLogin(context: Context) {
        val api = WXAPIFactory.createWXAPI(context, Constant.wxAppId, true)
        api.registerApp(Constant.wxAppId)
        api.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wx_login"
        })
    }
}
