/*
 * Declares the shared Retrofit endpoints for picture upload, SMS code sending and config lookup.
 * Each call returns an RxJava Observable that emits the body parsed as Response, which puts the
 * payload in data, so the caller must subscribe before any request is sent. ApiFactory.create
 * turns this interface, or any interface extending it, into a working client.
 */
package com.brararo.jewelry.net.base

import com.brararo.jewelry.entity.ConfigData
import com.brararo.jewelry.entity.Upload
import com.brararo.jewelry.entity.login.SendCode
import io.reactivex.rxjava3.core.Observable
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Other API interfaces extend this one, so ApiFactory.create accepts them and they inherit these
 * endpoints.
 */
interface BaseApi {


    /***
     * 上传图片
     */
    @Multipart
    @POST("/api/common/upload")
    fun uploadPicture(@Part file: MutableList<MultipartBody.Part>): Observable<Response<Upload>>


    /***
     * 发送验证码
     */
    @FormUrlEncoded
    @POST("/aliyun/sms/sendSmsCode")
    fun sendCode(
        @Field("scene") scene: String,
        @Field("mobile") mobile: String
    ): Observable<Response<SendCode>>


    /***
     * 通用-通过字典类型查询字典
     */
    @GET("/api/common/getConfigValue")
    fun getConfig(@Query("type") type: String): Observable<Response<ConfigData>>
}
