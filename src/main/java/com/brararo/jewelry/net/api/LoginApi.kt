/*
 * Retrofit calls for sign-in and account setup. They cover password, code or one-tap login through
 * a form map, WeChat login by code, setting and resetting the password, binding a phone number or
 * invite code, and the member agreement. Every POST is form-encoded, as @Field and @FieldMap
 * require, and each call returns an Observable of Response.
 */
package com.brararo.jewelry.net.api

import com.brararo.jewelry.entity.login.Agreement
import com.brararo.jewelry.entity.login.UserInfo
import com.brararo.jewelry.net.base.BaseApi
import com.brararo.jewelry.net.base.Response
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * login takes its fields as a map, so the keys each login_type needs are not checked here. The
 * other posts name their fields; for example, bindMobile sends mobile, code and ticket.
 */
interface LoginApi : BaseApi {

    /***
     * 登录 login_type: 1 密码 2 验证码 4 一键登录
     */
    @FormUrlEncoded
    @POST("/api/login/login")
    fun login(@FieldMap params: Map<String, String>): Observable<Response<UserInfo>>

    /***
     * 微信登录
     */
    @FormUrlEncoded
    @POST("/api/login/weChatLogin")
    fun weChatLogin(@Field("code") code: String): Observable<Response<UserInfo>>

    /***
     * 设置密码
     */
    @FormUrlEncoded
    @POST("/api/login/setPassword")
    fun setPassword(@Field("password") password: String): Observable<Response<Any>>

    /***
     * 绑定手机号码
     */
    @FormUrlEncoded
    @POST("/api/login/bindMobile")
    fun bindMobile(
        @Field("mobile") mobile: String,
        @Field("code") code: String,
        @Field("ticket") ticket: String
    ): Observable<Response<Any>>

    /***
     * 绑定邀请码
     */
    @FormUrlEncoded
    @POST("/api/login/bindInvite")
    fun bindInvite(
        @Field("invite_code") inviteCode: String,
        @Field("city_id") cityId: String
    ): Observable<Response<Any>>

    /***
     * 《会员协议和规则》
     */
    @GET("/api/login/userAgreement")
    fun userAgreement(): Observable<Response<Agreement>>

    /***
     * 忘记密码
     */
    @FormUrlEncoded
    @POST("/api/login/forgetPassword")
    fun forgetPassword(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("code") code: String,
        @Field("ticket") ticket: String
    ): Observable<Response<Any>>
}
