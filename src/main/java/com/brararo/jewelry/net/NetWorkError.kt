package com.brararo.jewelry.net

/**
 * A server answer whose code is not 200.
 */
class NetWorkError(val code: Int, val msg: String?) : RuntimeException(msg)
