/*
 * Holds an id, username and rank text, each nullable and defaulting to null.
 */
package com.brararo.jewelry.entity.mine

data class ProxyInfo(
    val id: String? = null,
    val username: String? = null,
    val rank_str: String? = null,
)
