/*
 * Describes one offline payment option with its QR code, serializable so it can be passed whole.
 */
package com.brararo.jewelry.entity

data class OfflinePay(
    val name: String? = null,
    val id: String? = null,
    val qr_code: String? = null
):java.io.Serializable
