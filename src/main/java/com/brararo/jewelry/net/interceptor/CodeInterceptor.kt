/*
 * An OkHttp interceptor that lets each response pass through unchanged and shows a system-error
 * toast only when the HTTP status is 500.
 */
package com.brararo.jewelry.net.interceptor

import com.brararo.jewelry.R
import com.brararo.jewelry.utils.toast
import okhttp3.Interceptor
import okhttp3.Response

class CodeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Non-2xx codes other than 500 produce no toast, and the response is returned either way.
        if (!response.isSuccessful) {
            when (response.code) {
                500 -> {
                    toast(R.string.system_error)
                }
            }
        }
        return response
    }
}
