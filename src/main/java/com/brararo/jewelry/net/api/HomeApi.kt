/*
 * Retrofit calls for the home screen: banners, the paged goods list, city lookup and switching,
 * and search. Each call returns an Observable of Response. getIndex takes only integer query
 * values, while search takes strings so it can carry search_content next to page and rows.
 * Retrofit leaves out a null @Query value, so getCity with a null ip sends no ip parameter.
 */
package com.brararo.jewelry.net.api

import com.brararo.jewelry.entity.CityList
import com.brararo.jewelry.entity.CurrentCity
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.home.Banner
import com.brararo.jewelry.entity.login.UserInfo
import com.brararo.jewelry.net.base.BaseApi
import com.brararo.jewelry.net.base.Response
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface HomeApi : BaseApi {

    /***
     * 首页轮播图
     */
    @GET("/api/home/getIndexBanner")
    fun getIndexBanner(): Observable<Response<List<Banner>>>

    /***
     * 首页商品列表：page, rows, tab, city_id
     */
    @GET("/api/home/getIndex")
    fun getIndex(@QueryMap map: Map<String, Int>): Observable<Response<List<Goods>>>

    /***
     * 根据 ip 定位当前城市
     */
    @GET("/api/home/getCity")
    fun getCity(@Query("ip") ip: String?): Observable<Response<CurrentCity>>

    /***
     * 城市列表
     */
    @GET("/api/home/getCityList")
    fun getCityList(): Observable<Response<List<CityList>>>

    /***
     * 切换城市
     */
    @FormUrlEncoded
    @POST("/api/home/changeCity")
    fun changeCity(@Field("city_id") cityId: Int): Observable<Response<UserInfo>>

    /***
     * 搜索商品：search_content, page, rows
     */
    @GET("/api/home/search")
    fun search(@QueryMap map: Map<String, String>): Observable<Response<List<Goods>>>
}
