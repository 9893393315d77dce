/*
 * When its domain is non-empty, that domain becomes Constant.baseUrl, and every field may be null.
 */
package com.brararo.jewelry.entity

data class CityData(
    var id: Int? = null,
    var city_name: String? = null,
    var domain: String? = null
)
