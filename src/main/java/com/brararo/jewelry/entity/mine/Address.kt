/*
 * Delivery address: an is_default of "1" marks the default, and AddressActivity joins the four
 * location parts into one line.
 */
package com.brararo.jewelry.entity.mine

data class Address(
    val id: String? = null,
    val name: String? = null,
    val mobile: String? = null,
    val province_text: String? = null,
    val city_text: String? = null,
    val district_text: String? = null,
    val address: String? = null,
    val is_default: String? = null
)
