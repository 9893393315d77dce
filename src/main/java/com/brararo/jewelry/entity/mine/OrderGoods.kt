/*
 * Holds one item of an order, all fields nullable, defaulting null.
 */
package com.brararo.jewelry.entity.mine

data class OrderGoods(
    val goods_id: String? = null,
    val name: String? = null,
    val specs: String? = null,
    val price: String? = null,
    val image: String? = null,
)
