/*
 * Serializable, so it can travel in intents and bundles, and is_select is a string flag that
 * defaults to "0".
 */
package com.brararo.jewelry.entity

import java.io.Serializable

data class CityList(
        var id: Int = 0,
        var city_name: String = "",
        var area_city_id: Int? = null,
        var is_select: String = "0",
        var domain: String? = null
) : Serializable
