package com.brararo.jewelry.module.home

/**
 * Top-level constant, so every file in this module can use it.
 */
const val SIZE = 10
