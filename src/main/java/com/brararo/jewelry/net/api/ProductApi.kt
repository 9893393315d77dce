/*
 * Declares the product endpoints under /api/product as a Retrofit interface that returns RxJava
 * Observables of Response. Most calls take a string map instead of typed parameters: GET methods
 * send it as query parameters and POST methods send it as form fields. Callers must therefore use
 * the exact key names listed in each method's comment. submit turns the selected goods into an
 * order and answers with an OrderDetail, the same type the order detail endpoint returns.
 */
package com.brararo.jewelry.net.api

import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.PayTypeData
import com.brararo.jewelry.entity.Sort
import com.brararo.jewelry.entity.mine.OrderDetail
import com.brararo.jewelry.net.base.BaseApi
import com.brararo.jewelry.net.base.Response
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * A null key or value in any of these maps makes Retrofit throw when the call is built.
 */
interface ProductApi : BaseApi {

    /***
     * 商品详情：id
     */
    @GET("/api/product/getProductDetail")
    fun getProductDetail(@QueryMap map: Map<String, String>): Observable<Response<Goods>>

    /***
     * 加入购物车：id
     */
    @FormUrlEncoded
    @POST("/api/product/addShoppingCart")
    fun addShoppingCart(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 喜欢/取消喜欢：id
     */
    @FormUrlEncoded
    @POST("/api/product/like")
    fun like(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /***
     * 支付方式
     */
    @GET("/api/product/getPayType")
    fun getPayType(): Observable<Response<List<PayTypeData>>>

    /***
     * 提交订单：user_address_id, goods_ids, pay_type, pay_offline_type, remark
     */
    @FormUrlEncoded
    @POST("/api/product/submit")
    fun submit(@FieldMap map: Map<String, String>): Observable<Response<OrderDetail>>

    /***
     * 分类列表
     */
    @GET("/api/product/getCategory")
    fun getCategory(): Observable<Response<List<Sort>>>

    /***
     * 分类下的商品：category_id, page, rows
     */
    @GET("/api/product/listsByCategory")
    fun listsByCategory(@QueryMap map: Map<String, String>): Observable<Response<List<Goods>>>
}
