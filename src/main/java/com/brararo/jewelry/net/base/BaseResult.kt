/*
 * Holds the status code and message shared by server replies, and only code 200 counts as success.
 */
package com.brararo.jewelry.net.base

open class BaseResult {
    var code: Int = 0
    var msg: String? = null

    val isSuccess: Boolean
        get() = code == 200
}
