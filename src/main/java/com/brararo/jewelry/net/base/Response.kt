/*
 * Envelope that adds a typed data payload to the BaseResult fields.
 */
package com.brararo.jewelry.net.base

data class Response<T>(val data: T) : BaseResult()
