/*
 * Declares the order and bill endpoints as a Retrofit interface. Each method maps to one path
 * under /api/order: GET methods send their arguments as query parameters, and POST methods send
 * them as form-encoded fields. Every call returns an RxJava Observable of a Response that wraps
 * the decoded body, so no request is made until a caller subscribes. The methods follow an order
 * from listing and detail, through cancelling, confirming receipt and confirming with a chosen
 * proxy, to bill lookup, statistics and payment. finishPay reports the outcome of a bill payment
 * with status 1 or 0.
 */
package com.brararo.jewelry.net.api

import com.brararo.jewelry.entity.BillPay
import com.brararo.jewelry.entity.OrderConfirmData
import com.brararo.jewelry.entity.mine.BillDetail
import com.brararo.jewelry.entity.mine.BillHistory
import com.brararo.jewelry.entity.mine.BillPayInfo
import com.brararo.jewelry.entity.mine.BillStatistics
import com.brararo.jewelry.entity.mine.MineAgent
import com.brararo.jewelry.entity.mine.OrderDetail
import com.brararo.jewelry.entity.mine.Orders
import com.brararo.jewelry.entity.mine.OverdueHistory
import com.brararo.jewelry.net.base.BaseApi
import com.brararo.jewelry.net.base.Response
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface OrderApi : BaseApi {

    /***
     * 我的订单
     */
    @GET("/api/order/mineOrderList")
    fun mineOrderList(
        @Query("status") status: String?,
        @Query("return_status") returnStatus: String?,
        @Query("page") page: Int,
        @Query("rows") rows: Int
    ): Observable<Response<List<Orders>>>

    /***
     * 订单详情
     */
    @GET("/api/order/orderDetail")
    fun orderDetail(@Query("orders_id") orderId: String): Observable<Response<OrderDetail>>

    /***
     * 取消订单
     */
    @FormUrlEncoded
    @POST("/api/order/orderCancel")
    fun orderCancel(@Field("orders_id") orderId: String): Observable<Response<Any>>

    /***
     * 确认收货
     */
    @FormUrlEncoded
    @POST("/api/order/orderReceive")
    fun orderReceive(@Field("orders_id") orderId: String): Observable<Response<Any>>

    /***
     * 订单支付（选择代理商后确认订单）
     */
    @FormUrlEncoded
    @POST("/api/order/orderConfirm")
    fun orderConfirm(
        @Field("orders_id") orderId: String,
        @Field("proxy_id") proxyId: String
    ): Observable<Response<OrderConfirmData>>

    /***
     * 账单详情
     */
    @GET("/api/order/billDetail")
    fun billDetail(@Query("orders_id") orderId: String): Observable<Response<BillDetail>>

    /***
     * 历史账单
     */
    @GET("/api/order/billHistory")
    fun billHistory(
        @Query("orders_id") orderId: String?,
        @Query("page") page: Int,
        @Query("rows") rows: Int
    ): Observable<Response<List<BillHistory>>>

    /***
     * 逾期账单
     */
    @GET("/api/order/overdueHistory")
    fun overdueHistory(
        @Query("orders_id") orderId: String?,
        @Query("page") page: Int,
        @Query("rows") rows: Int
    ): Observable<Response<List<OverdueHistory>>>

    /***
     * 账单统计
     */
    @GET("/api/order/billStatistics")
    fun billStatistics(@Query("orders_id") orderId: String?): Observable<Response<BillStatistics>>

    /***
     * 我的代理商
     */
    @GET("/api/order/mineAgents")
    fun mineAgents(): Observable<Response<List<MineAgent>>>

    /***
     * 购买规则（网页地址）
     */
    @GET("/api/order/buyRule")
    fun buyRule(): Observable<Response<String>>

    /***
     * 账单支付确认：status 1 成功 0 失败
     */
    @FormUrlEncoded
    @POST("/api/order/finishPay")
    fun finishPay(
        @Field("status") status: String,
        @Field("orders_id") orderId: String
    ): Observable<Response<Any>>

    /***
     * 账单支付详情
     */
    @GET("/api/order/billPayInfo")
    fun billPayInfo(@Query("orders_id") orderId: String): Observable<Response<BillPayInfo>>

    /***
     * 账单支付
     */
    @FormUrlEncoded
    @POST("/api/order/billPay")
    fun billPay(
        @Field("orders_id") orderId: String,
        @Field("pay_type") payType: String,
        @Field("amount") amount: String,
        @Field("is_advance") isAdvance: String
    ): Observable<Response<BillPay>>

    /***
     * 申请退款：return_type, order_num, reason, express_number, reason_img
     */
    @FormUrlEncoded
    @POST("/api/order/applyRefund")
    fun applyRefund(@FieldMap map: Map<String, String>): Observable<Response<Any>>
}
