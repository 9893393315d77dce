/*
 * An OkHttp interceptor that adds a token header to each outgoing request, taken from the stored
 * user info.
 */
package com.brararo.jewelry.net.interceptor

import com.brararo.jewelry.app.Application
import com.brararo.jewelry.utils.getUserInfo
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request().newBuilder().run {
            val userInfo = Application.instance.getUserInfo()
            // If there is no user info, or its token is null, the request is rebuilt with no extra
            // header and still sent.
            if (userInfo != null) {
                userInfo.token?.let {
                    //token绑定UserInfo实体类
                    addHeader("token", it)
                }
            }
            build()
        })
    }

}
