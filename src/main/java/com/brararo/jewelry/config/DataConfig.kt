/*
 * Shared top-level constants: small counts, intent keys, request codes, event names and page sizes
 * stored as strings.
 */
package com.brararo.jewelry.config

const val COMMON_DEFAULT = 0

const val COMMON_COUNT = 1
const val COMMON_COUNT_TWO = 2
const val COMMON_COUNT_THREE = 3
const val COMMON_COUNT_FOUR = 4
const val COMMON_COUNT_FIVE = 5

const val COMMON_KEY = "common_key"
const val COMMON_NAME = "common_name"
const val COMMON_INFO = "common_info"
const val COMMON_INTENT = 666
const val COMMON_REQUEST = 1002

const val CITY_CHANGE = "CITY_CHANGE"

const val HOME = "HOME"

/**
 * These page sizes are strings, unlike Constant.pageSize, which is an Int.
 */
const val pageSize = "10"
const val pageSizeTo = "20"
