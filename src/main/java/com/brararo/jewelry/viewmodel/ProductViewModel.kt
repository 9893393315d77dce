/*
 * Drives product detail and checkout: loading a product, adding it to the cart, toggling like,
 * fetching pay types and submitting an order. like and addShoppingCart change the Goods already
 * cached in productLiveData and post it again, so getProductDetail has to load it first. Changes
 * reach other screens through RxBus: submit posts CartChangeEvent and DetailChangeEvent, and
 * subscribeChange turns each DetailChangeEvent into an update of detailLiveData.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData

import com.brararo.jewelry.bus.CartChangeEvent
import com.brararo.jewelry.bus.DetailChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.PayTypeData
import com.brararo.jewelry.entity.mine.OrderDetail
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.NetWorkError
import com.brararo.jewelry.net.api.ProductApi
import com.brararo.jewelry.utils.toast

class ProductViewModel : BaseViewModel() {

    val productLiveData = MutableLiveData<Goods>()
    /**
     * Receives 2000 when the detail loads and the NetWorkError code when it fails, so observers
     * can tell success from a given kind of failure.
     */
    val productCodeLiveData = MutableLiveData<Int>()
    val orderLiveData = MutableLiveData<OrderDetail>()
    val payTypeLiveData = MutableLiveData<List<PayTypeData>>()
    val detailLiveData = MutableLiveData<Any>()

    private val api = ApiFactory.create(ProductApi::class.java)
    var page: Int = 1


    /**
     * 获取产品详情
     */
    fun getProductDetail(id: String) {
        val map = mapOf("id" to id)
        val disposable = api
            .getProductDetail(map)
            .compose(applySchedulers())
            .subscribe({ response ->
                productCodeLiveData.value = 2000
                productLiveData.value = response.data
            }, { e ->
                if (e is NetWorkError) {
                    // Only a NetWorkError carries a code. Any other error leaves
                    // productCodeLiveData as it was.
                    productCodeLiveData.value = e.code
                }
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 添加购物车
     */
    fun addShoppingCart(id: String) {
        val map = mapOf("id" to id)
        val disposable = api
            .addShoppingCart(map)
            .compose(applySchedulers())
            .subscribe({ response ->
                toast("加入成功")
                RxBus.post(CartChangeEvent())
                val product = productLiveData.value
                // The cart count is raised on the cached product instead of being reloaded, so 3
                // becomes 4. Posting the same object again then makes observers redraw.
                product?.shopping_cart = product?.shopping_cart?.plus(1)!!
                productLiveData.value = product
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 喜欢
     */
    fun like(id: String) {
        val map = mapOf("id" to id)
        val disposable = api
            .like(map)
            .compose(applySchedulers())
            .subscribe({ response ->
                val product = productLiveData.value
                product?.let {
                    // The reply is not read. The flag is flipped locally, so each successful call
                    // toggles it, from false to true and back.
                    it.is_like = !it.is_like
                }
                productLiveData.value = product
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 获取支付方式
     */
    fun getPayType() {
        val disposable = api.getPayType()
            .compose(applySchedulers())
            .subscribe({ response ->
                payTypeLiveData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 提交订单
     */
    fun submit(
        addressId: String,
        goodsIds: String,
        remark: String,
        payType: String,
        payOfflineType: String
    ) {
        // hashMapOf gives a mutable map so that remark can be added afterwards. An empty remark is
        // left out of the request.
        val map = hashMapOf(
                "user_address_id" to addressId,
                "goods_ids" to goodsIds,
                "pay_type" to payType,
                "pay_offline_type" to  payOfflineType
        )
        if(remark.isNotEmpty()){
            map["remark"] = remark
        }
        val disposable = api.submit(map)
            .compose(applySchedulers())
            .subscribe({ response ->
                RxBus.post(CartChangeEvent())
                // Every ProductViewModel that has called subscribeChange sees this event, this one
                // included.
                RxBus.post(DetailChangeEvent())
                orderLiveData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 监听详情变更
     */
    fun subscribeChange() {
        // Each DetailChangeEvent posts the constant 2. The event's content is not read, so
        // observers learn only that something changed.
        val disposable = RxBus.toObservable(DetailChangeEvent::class.java)
            .compose(applySchedulers())
            .subscribe({ event ->
                this.detailLiveData.value = 2
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

}
