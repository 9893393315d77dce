/*
 * Submits a name and ID card number through MineApi.idAuth and publishes the response body on
 * authLiveData; failures go to handleThrowable and leave authLiveData untouched.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.MineApi

class AuthViewModel: BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    /**
     * Typed Any because the raw response data is forwarded without interpretation.
     */
    val authLiveData = MutableLiveData<Any>()

    fun idAuth(name: String, card: String) {
        val param = mapOf("name" to name, "id_card" to card)

        val disposable = api.idAuth(param)
            .compose(applySchedulers())
            .subscribe({
                authLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

}
