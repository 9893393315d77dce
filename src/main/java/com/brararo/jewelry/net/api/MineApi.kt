/*
 * Retrofit calls behind the personal centre. They cover the profile and liked goods, contact info,
 * password and phone changes, and system messages. They also cover WeChat binding, the version
 * check, identity checks, agent status and agent centre, sub-agent orders and sales, withdrawals
 * with their bank and Alipay accounts, superior agents, and delivery addresses. Each call returns
 * an Observable of Response, and every POST is form-encoded. Most parameters travel as maps whose
 * keys are listed in each call's comment, so key names are checked only by the server.
 */
package com.brararo.jewelry.net.api

import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.Update
import com.brararo.jewelry.entity.mine.Achievement
import com.brararo.jewelry.entity.mine.Address
import com.brararo.jewelry.entity.mine.Agent
import com.brararo.jewelry.entity.mine.AgentCenter
import com.brararo.jewelry.entity.mine.AgentInfo
import com.brararo.jewelry.entity.mine.BankData
import com.brararo.jewelry.entity.mine.Custom
import com.brararo.jewelry.entity.mine.MineData
import com.brararo.jewelry.entity.mine.NewsData
import com.brararo.jewelry.entity.mine.ProxyInfo
import com.brararo.jewelry.entity.mine.SubAgent
import com.brararo.jewelry.entity.mine.Withdraw
import com.brararo.jewelry.entity.mine.WithdrawRecord
import com.brararo.jewelry.net.base.BaseApi
import com.brararo.jewelry.net.base.Response
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The map's value type fixes how a parameter is sent. readSysMsg and withdrawalList take Int maps,
 * while getSubUserOrders, totalSalesStatistics and every form map take String maps.
 * getSubUserOrders and withdrawalList are the paged calls, taking page and rows along with their
 * filters.
 */
interface MineApi : BaseApi {

    /***
     * 个人信息
     */
    @GET("/api/mine/getMyInfo")
    fun getMyInfo(): Observable<Response<MineData>>

    /***
     * 编辑个人信息：avatar, nickname
     */
    @FormUrlEncoded
    @POST("/api/mine/editMyInfo")
    fun editMyInfo(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 我喜欢的商品
     */
    @GET("/api/mine/getMyLikeList")
    fun getMyLikeList(): Observable<Response<List<Goods>>>

    /***
     * 批量取消喜欢：ids
     */
    @FormUrlEncoded
    @POST("/api/mine/multiUnlike")
    fun multiUnlike(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 客服联系方式
     */
    @GET("/api/mine/getContact")
    fun getContact(): Observable<Response<List<Custom>>>

    /***
     * 修改密码：mobile, code, password, ticket
     */
    @FormUrlEncoded
    @POST("/api/mine/forgetPasswd")
    fun forgetPasswd(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 更换手机号：mobile, code, ticket
     */
    @FormUrlEncoded
    @POST("/api/mine/bindMobile")
    fun bindMobile(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 系统消息列表
     */
    @GET("/api/mine/getMySysMsg")
    fun getMySysMsg(): Observable<Response<List<NewsData>>>

    /***
     * 读取系统消息：sysmsg_id
     */
    @FormUrlEncoded
    @POST("/api/mine/readSysMsg")
    fun readSysMsg(@FieldMap map: Map<String, Int>): Observable<Response<NewsData>>

    /***
     * 绑定微信
     */
    @FormUrlEncoded
    @POST("/api/mine/bindWeChat")
    fun bindWeChat(@Field("code") code: String): Observable<Response<MineData>>

    /***
     * 版本更新，type 1: Android
     */
    @GET("/api/mine/version")
    fun version(@Query("type") type: String): Observable<Response<Update>>

    /***
     * 实名认证：name, id_card
     */
    @FormUrlEncoded
    @POST("/api/mine/idAuth")
    fun idAuth(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 代理状态
     */
    @GET("/api/mine/getAgentStatus")
    fun getAgentStatus(): Observable<Response<Agent>>

    /***
     * 申请成为代理：invite_code
     */
    @FormUrlEncoded
    @POST("/api/mine/toBeAgent")
    fun toBeAgent(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 代理中心
     */
    @GET("/api/mine/getAgentCenter")
    fun getAgentCenter(): Observable<Response<AgentCenter>>

    /***
     * 下级用户订单：years, month, page, rows
     */
    @GET("/api/mine/getSubUserOrders")
    fun getSubUserOrders(@QueryMap map: Map<String, String>): Observable<Response<List<AgentInfo>>>

    /***
     * 我的下级代理
     */
    @GET("/api/mine/mySubAgent")
    fun mySubAgent(): Observable<Response<List<SubAgent>>>

    /***
     * 年度销售统计：search_year
     */
    @GET("/api/mine/totalSalesStatistics")
    fun totalSalesStatistics(@QueryMap map: Map<String, String>): Observable<Response<List<Achievement>>>

    /***
     * 提现记录：page, rows
     */
    @GET("/api/mine/withdrawalList")
    fun withdrawalList(@QueryMap map: Map<String, Int>): Observable<Response<List<WithdrawRecord>>>

    /***
     * 提现预览
     */
    @GET("/api/mine/withdrawalPreview")
    fun withdrawalPreview(): Observable<Response<Withdraw>>

    /***
     * 银行卡列表
     */
    @GET("/api/mine/getBankList")
    fun getBankList(): Observable<Response<List<BankData>>>

    /***
     * 提现：money, withdrawal_type, bank_id
     */
    @FormUrlEncoded
    @POST("/api/mine/withdrawal")
    fun withdrawal(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 绑定银行卡：withdrawal_name, withdrawal_bank_name, withdrawal_bank_sub, withdrawal_bank_num
     */
    @FormUrlEncoded
    @POST("/api/mine/bindBankCard")
    fun bindBankCard(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 绑定支付宝：alipay_name, alipay_account
     */
    @FormUrlEncoded
    @POST("/api/mine/bindAliPayAccount")
    fun bindAliPayAccount(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 我的上级代理
     */
    @GET("/api/mine/getMySuperior")
    fun getMySuperior(): Observable<Response<List<ProxyInfo>>>

    /***
     * 添加上级代理：invite_code
     */
    @FormUrlEncoded
    @POST("/api/mine/addMyAgent")
    fun addMyAgent(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 默认收货地址
     */
    @GET("/api/mine/getUserAddress")
    fun getUserAddress(): Observable<Response<Address>>

    /***
     * 收货地址列表
     */
    @GET("/api/mine/getAddressList")
    fun getAddressList(): Observable<Response<List<Address>>>

    /***
     * 新增收货地址：name, mobile, province_text, city_text, district_text, address, is_default
     */
    @FormUrlEncoded
    @POST("/api/mine/addAddress")
    fun addAddress(@FieldMap map: Map<String, String>): Observable<Response<Any>>
}
