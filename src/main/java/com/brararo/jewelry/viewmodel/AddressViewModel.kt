/*
 * Loads delivery addresses for screens and relays address selection. Each network call is
 * scheduled through applySchedulers, writes its data into a LiveData on success and hands errors
 * to handleThrowable. Each one also registers its Disposable in disposes, so it can be released
 * along with the model. addAddress publishes nothing itself: it reloads the list, so observers of
 * addressListLiveData see the new entry.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.bus.AddressChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.entity.mine.Address
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.MineApi

class AddressViewModel : BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    /** 默认地址 */
    val addressLiveData = MutableLiveData<Address>()

    val addressListLiveData = MutableLiveData<List<Address>>()

    /**
     * Filled only after subscribeAddress has been called, with each AddressChangeEvent posted to
     * RxBus.
     */
    val changeLiveData = MutableLiveData<Any>()

    /**
     * 获取默认地址
     */
    fun getUserAddress() {
        val disposable = api.getUserAddress()
            .compose(applySchedulers())
            .subscribe({
                addressLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 地址列表
     */
    fun getAddressList() {
        val disposable = api.getAddressList()
            .compose(applySchedulers())
            .subscribe({
                addressListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 新增地址，成功后重新获取列表
     */
    fun addAddress(param: Map<String, String>) {
        val disposable = api.addAddress(param)
            .compose(applySchedulers())
            .subscribe({
                // The reply to the add request is ignored, and the full list is fetched again
                // instead.
                getAddressList()
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 订阅地址选择事件
     */
    fun subscribeAddress() {
        val disposable = RxBus.toObservable(AddressChangeEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                changeLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }
}
