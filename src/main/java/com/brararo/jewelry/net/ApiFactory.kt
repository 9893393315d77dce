/*
 * Builds implementations of API interfaces from the shared Retrofit instance in HttpClient.
 */
package com.brararo.jewelry.net

import com.brararo.jewelry.net.base.BaseApi

object ApiFactory {

    fun <T : BaseApi> create(clazz: Class<T>) = HttpClient.retrofit().create(clazz)

}
