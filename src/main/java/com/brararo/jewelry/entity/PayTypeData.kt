/*
 * Describes one payment type; unlike the other entities, its fields default to empty strings, not
 * null.
 */
package com.brararo.jewelry.entity

data class PayTypeData(
    var id: String? = "",
    var name: String? = "",
    var img: String? = ""
)
