/*
 * Agreement response that wraps one optional string field, res.
 */
package com.brararo.jewelry.entity.login

data class Agreement(
    val res: String? = null
)
