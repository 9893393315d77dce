/*
 * An OkHttp interceptor that inspects the JSON body of HTTP 200 responses. When the body's own
 * code field is not 200, it replaces the body with a serialized BaseResult that holds only that
 * code and msg, so any data field is dropped. Other HTTP statuses, and bodies whose code is 200,
 * pass through unchanged.
 */
package com.brararo.jewelry.net.interceptor

import com.google.gson.Gson
import com.brararo.jewelry.net.base.BaseResult
import java.io.IOException
import java.nio.charset.StandardCharsets
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

class ErrorInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())
        //这里不需要解析token过期
        if (response.code == 200) {
            val bodyString = response.body!!.source().let {
                // Buffers the whole body, then reads a clone of the buffer, so the original body
                // can still be consumed downstream.
                it.request(Long.MAX_VALUE)
                it.buffer.clone().readString(StandardCharsets.UTF_8)
            }
            val json = JSONObject(bodyString)
            // optInt yields 0 when code is absent, so such a body is treated as an error and
            // rewritten with code 0.
            val code = json.optInt("code")
            //code等于200，不解析
            if (code != 200) {
                val oldMediaType = response.body?.contentType()
                // Keeps the original content type and falls back to application/json only when the
                // body declared none.
                val newMediaType: MediaType = oldMediaType ?: "application/json".toMediaType()
                val bodyResult = Gson().toJson(BaseResult().apply {
                    this.code = code
                    this.msg = json.optString("msg")
                }).toResponseBody(newMediaType)
                response = response.newBuilder().body(bodyResult).build()
            }
        }
        return response
    }

}
