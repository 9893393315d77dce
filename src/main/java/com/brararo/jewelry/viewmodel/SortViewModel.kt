/*
 * Loads the product categories and pages through the goods of one category. listsByCategory builds
 * its query map from page and pageSize. Each successful load replaces goodsLiveData with that page
 * only, so appending pages is up to the observer.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.config.pageSize
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.Sort
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.ProductApi

class SortViewModel : BaseViewModel() {

    val listLiveData = MutableLiveData<List<Sort>>()
    val goodsLiveData = MutableLiveData<List<Goods>>()

    private val api = ApiFactory.create(ProductApi::class.java)
    /**
     * The next page to request. A refresh resets it to 1, and it advances only after a successful
     * load, so a failed request asks for the same page again.
     */
    var page = 1

    /**
     * 分类列表
     */
    fun getCategory() {
        val disposable = api.getCategory()
            .compose(applySchedulers())
            .subscribe({
                listLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 分类下的商品
     */
    fun listsByCategory(refresh: Boolean, id: String) {
        if (refresh) {
            page = 1
        }
        val map = mapOf(
            "category_id" to id,
            "page" to page.toString(),
            "rows" to pageSize
        )
        val disposable = api.listsByCategory(map)
            .compose(applySchedulers())
            .subscribe({
                goodsLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }
}
