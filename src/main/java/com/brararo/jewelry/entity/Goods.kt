/*
 * Holds one product's data; every field has a default, text fields null and flags false or zero,
 * so a record can be built from any subset of values.
 */
package com.brararo.jewelry.entity

/**
 * Serializable lets a Goods be passed whole; isEdit and isSelect track edit-mode selection, apart
 * from the selected field.
 */
data class Goods(
    /**
     * 是否为编辑状态
     */
    var isEdit: Boolean = false,

    /**
     * 编辑状态下商品是否被选中
     */
    var isSelect: Boolean = false,
    val id: String? = null,
    val name: String? = null,
    val price: String? = null,

    val total_stage: String? = null,
    val amount_stage: String? = null,
    val image: String? = null,
    val images: List<String>? = null,
    val specs: String? = null,
    val detail: String? = null,
    var is_like: Boolean = false,
    var shopping_cart: Int = 0,
    var selected: Boolean = false,
    var city_name: String? = null
): java.io.Serializable
