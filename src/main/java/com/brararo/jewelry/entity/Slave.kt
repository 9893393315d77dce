/*
 * Holds one entry of a Sort's slave list, serializable so it can be passed whole.
 */
package com.brararo.jewelry.entity

data class Slave(
    val id: String? = null,
    val name: String? = null,
    val image: String? = null
):java.io.Serializable
