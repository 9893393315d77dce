/*
 * Pairs a sort name with its Slave entries; slave stays null when none are given.
 */
package com.brararo.jewelry.entity

data class Sort(
    val name: String? = null,
    val slave: List<Slave>? = null
)
