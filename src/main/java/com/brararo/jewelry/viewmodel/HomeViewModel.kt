/*
 * Loads home-screen data (banners, paged goods lists, the current city, the city list and city
 * switching) from HomeApi, and relays four RxBus event types, publishing each result through
 * LiveData that the screen observes. Every request and bus subscription is composed with
 * applySchedulers, adds its Disposable to the inherited disposes collection, and sends errors to
 * handleThrowable. getIndex and search share one page counter, so both fill listLiveData and move
 * the same paging position. Bus events reach their LiveData only after the matching subscribe
 * method has been called.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.bus.CityChangeEvent
import com.brararo.jewelry.bus.CityChangeInviteCodeEvent
import com.brararo.jewelry.bus.HomeCityChangeInviteCodeEvent
import com.brararo.jewelry.bus.ProductEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.CityList
import com.brararo.jewelry.entity.CurrentCity
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.home.Banner
import com.brararo.jewelry.entity.login.UserInfo
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.module.home.SIZE
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.HomeApi
import com.brararo.jewelry.utils.ipAddress
import io.reactivex.rxjava3.functions.Consumer

class HomeViewModel : BaseViewModel() {
    val bannerLiveData = MutableLiveData<List<Banner>>()
    val listLiveData = MutableLiveData<List<Goods>>()
    val currentCityLiveData = MutableLiveData<CurrentCity>()
    val cityListLiveData = MutableLiveData<List<CityList>>()
    val changeCityLiveData = MutableLiveData<UserInfo>()

    private val productLiveData = MutableLiveData<ProductEvent>()
    private val cityChangeLiveData = MutableLiveData<CityChangeEvent>()
    private val cityInviteCodeLiveData = MutableLiveData<CityChangeInviteCodeEvent>()
    private val homeInviteCodeLiveData = MutableLiveData<HomeCityChangeInviteCodeEvent>()

    private val api = ApiFactory.create(HomeApi::class.java)

    /**
     * Next page to request, shared by getIndex and search. It starts at 1, is reset to 1 on a
     * refresh, and moves forward only in a success callback, so a failed load leaves it on the
     * same page for a retry. Example: after two successful loads it is 3; a refresh sends page 1
     * and leaves it at 2.
     */
    var page = 1

    fun getIndexBanner() {
        val disposable = ApiFactory.create(HomeApi::class.java)
            .getIndexBanner()
            .compose(applySchedulers())
            .subscribe( Consumer {
                bannerLiveData.value = it.data
            }, Consumer{
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * Requests one page of goods for a tab and city, with the page size from Constant.pageSize.
     * listLiveData receives only that page's items, not a list built up across pages.
     */
    fun getIndex(refresh: Boolean, tab: Int, cityId: Int) {
        if (refresh) {
            page = 1
        }
        val map = mapOf(
            "page" to page,
            "rows" to Constant.pageSize,
            "tab" to tab,
            "city_id" to cityId
        )
        val disposable = ApiFactory.create(HomeApi::class.java)
            .getIndex(map)
            .compose(applySchedulers())
            .subscribe({
                listLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    fun getCity() {
        val disposable = ApiFactory.create(HomeApi::class.java)
            .getCity(ipAddress)
            .compose(applySchedulers())
            .subscribe({
                currentCityLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    fun getCityList(){
        val disposable = ApiFactory.create(HomeApi::class.java)
            .getCityList()
            .compose(applySchedulers())
            .subscribe({
                cityListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * Asks the server to switch the user's city and posts the returned UserInfo to
     * changeCityLiveData.
     */
    fun changeCity(city_id:Int){
        val disposable = ApiFactory.create(HomeApi::class.java)
            .changeCity(city_id)
            .compose(applySchedulers())
            .subscribe({
                changeCityLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * Pages the same way as getIndex and uses the same counter, but sends every value as a string
     * and sizes pages with SIZE. Calling search after getIndex without a refresh continues from
     * getIndex's page number.
     */
    fun search(refresh: Boolean, content: String) {
        if (refresh) {
            page = 1
        }
        val map = mapOf(
            "search_content" to content,
            "page" to page.toString(),
            "rows" to SIZE.toString()
        )
        val disposable = ApiFactory.create(HomeApi::class.java)
            .search(map)
            .compose(applySchedulers())
            .subscribe({
                listLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * Starts relaying CityChangeEvent posts from RxBus into cityChangeLiveData and returns that
     * same private instance. Each call adds one more subscription feeding it.
     */
    fun subscribeCityChange(): MutableLiveData<CityChangeEvent>{
        val disposable = RxBus.toObservable(CityChangeEvent::class.java)
            .compose(applySchedulers())
            .subscribe(Consumer {
                cityChangeLiveData.value = it
            }, Consumer {
                handleThrowable(it)
            })
        disposes.add(disposable)
        return cityChangeLiveData
    }

    /**
     * Same pattern as subscribeCityChange, for ProductEvent into productLiveData.
     */
    fun subscribeProduct(): MutableLiveData<ProductEvent>{
        val disposable = RxBus.toObservable(ProductEvent::class.java)
            .compose(applySchedulers())
            .subscribe(Consumer {
                productLiveData.value = it
            }, Consumer {
                handleThrowable(it)
            })
        disposes.add(disposable)
        return productLiveData
    }

    /**
     * Same pattern, for CityChangeInviteCodeEvent into cityInviteCodeLiveData.
     */
    fun subscribeCityInviteCode(): MutableLiveData<CityChangeInviteCodeEvent> {
        val disposable = RxBus.toObservable(CityChangeInviteCodeEvent::class.java)
            .compose(applySchedulers())
            .subscribe(Consumer {
                cityInviteCodeLiveData.value = it
            }, Consumer {
                handleThrowable(it)
            })
        disposes.add(disposable)
        return cityInviteCodeLiveData
    }

    /**
     * Same pattern, for HomeCityChangeInviteCodeEvent into homeInviteCodeLiveData.
     */
    fun subscribeHomeInviteCode(): MutableLiveData<HomeCityChangeInviteCodeEvent>{
        val disposable = RxBus.toObservable(HomeCityChangeInviteCodeEvent::class.java)
            .compose(applySchedulers())
            .subscribe(Consumer {
                homeInviteCodeLiveData.value = it
            }, Consumer {
                handleThrowable(it)
            })
        disposes.add(disposable)
        return homeInviteCodeLiveData
    }
}
