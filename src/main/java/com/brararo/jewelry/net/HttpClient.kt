/*
 * Holds one lazily built Retrofit for the API and a plain OkHttpClient for images. API calls pass
 * through the header, code and error interceptors in that order. Responses are parsed by Gson
 * through ResultConverterFactory and returned as RxJava 3 types. A BaseResult that is not a
 * success therefore reaches the subscriber as a NetWorkError.
 */
package com.brararo.jewelry.net

import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.net.base.BaseResult
import com.brararo.jewelry.net.interceptor.CodeInterceptor
import com.brararo.jewelry.net.interceptor.ErrorInterceptor
import com.brararo.jewelry.net.interceptor.HeaderInterceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

object HttpClient {

    /**
     * This client has no interceptors, so image requests get none of the API headers or result
     * checks.
     */
    val imageClient: OkHttpClient by lazy { OkHttpClient() }

    private val retrofit: Retrofit by lazy {
        // Retrofit asks converter factories in the order they are added. ResultConverterFactory
        // must come before Gson, which accepts any type and would otherwise leave the check
        // unused.
        Retrofit.Builder()
            .baseUrl(Constant.baseUrl)
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HeaderInterceptor())
                    .addInterceptor(CodeInterceptor())
                    .addInterceptor(ErrorInterceptor())
                    .build()
            )
            .addConverterFactory(ResultConverterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    fun retrofit(): Retrofit = retrofit

    /**
     * ErrorInterceptor leaves a body of only code and msg when the server's code is not 200;
     * this turns such a body into a NetWorkError for the subscriber's error path.
     */
    private object ResultConverterFactory : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *> {
            // Skips this factory and returns the next converter for the type, which here is
            // Gson's.
            val next = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
            return Converter<ResponseBody, Any> { body ->
                next.convert(body)?.also {
                    if (it is BaseResult && !it.isSuccess) throw NetWorkError(it.code, it.msg)
                }
            }
        }
    }
}
