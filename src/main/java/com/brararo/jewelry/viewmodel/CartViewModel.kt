/*
 * Loads the shopping cart page by page and deletes items through CartApi, publishing results on
 * listLiveData and numeric change codes on changeLiveData. A successful delete sets code 3 and
 * posts DetailChangeEvent on RxBus, and once subscribeChange has been called each CartChangeEvent
 * sets code 2. The page counter starts at 1, resets on refresh and advances only after a
 * successful load.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.bus.CartChangeEvent
import com.brararo.jewelry.bus.DetailChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.CartApi

class CartViewModel : BaseViewModel() {

    private val api = ApiFactory.create(CartApi::class.java)

    val listLiveData = MutableLiveData<List<Goods>>()

    /**
     * Carries only Int codes here: 3 after a delete in this class, 2 after a CartChangeEvent
     * posted elsewhere.
     */
    val changeLiveData = MutableLiveData<Any>()

    var page = 1

    fun getShoppingCartList(refresh: Boolean) {
        if (refresh) {
            page = 1
        }

        val param = mapOf("page" to page, "rows" to Constant.pageSize)

        val disposable = ApiFactory.create(CartApi::class.java)
            .getShoppingCartList(param)
            .compose(applySchedulers())
            .subscribe({
                listLiveData.value = it.data
                // Not advanced on failure, so the next call re-requests the same page.
                page++
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun delShoppingCart(ids: String) {
        val param = mapOf("ids" to ids)

        val disposable = ApiFactory.create(CartApi::class.java)
            .delShoppingCart(param)
            .compose(applySchedulers())
            .subscribe({
                changeLiveData.value = 3
                RxBus.post(DetailChangeEvent())
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun subscribeChange() {
        // Each call adds another subscription, so repeated calls set the code once per
        // subscription for every event.
        val disposable = RxBus.toObservable(CartChangeEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                changeLiveData.value = 2
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

}
