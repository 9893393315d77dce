/*
 * Agent entry that holds only an id and a username.
 */
package com.brararo.jewelry.entity.mine

data class MineAgent(
    val id: String? = null,
    val username: String? = null
)
