/*
 * Retrofit calls for the cart. The list is paged, with page and rows sent as query values.
 * Deletion sends the item ids as a form POST. Both calls return an Observable of Response.
 */
package com.brararo.jewelry.net.api

import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.net.base.BaseApi
import com.brararo.jewelry.net.base.Response
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface CartApi : BaseApi {

    /***
     * 购物车列表：page, rows
     */
    @GET("/api/cart/getShoppingCartList")
    fun getShoppingCartList(@QueryMap map: Map<String, Int>): Observable<Response<List<Goods>>>

    /***
     * 删除购物车商品：ids
     */
    @FormUrlEncoded
    @POST("/api/cart/delShoppingCart")
    fun delShoppingCart(@FieldMap map: Map<String, String>): Observable<Response<Any>>
}
