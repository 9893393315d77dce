/*
 * Serializable pair of mutable ticket and code strings, both null by default.
 */
package com.brararo.jewelry.entity.login

import java.io.Serializable

data class SendCode(
    var ticket: String? = null,
    var code: String? = null
) : Serializable
