/*
 * Wraps a single nullable string value that defaults to null.
 */
package com.brararo.jewelry.entity

data class ConfigData(
    val value: String? = null
)
