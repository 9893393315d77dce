/*
 * Carries one list load's outcome: success, restart or append, whether more remains, and the
 * affected range.
 */
package com.brararo.jewelry.entity

data class ListStatusParams(
    var fetchSuccess: Boolean = true,
    var type: TYPE = TYPE.RESTART,
    var hasMore: Boolean = true,
    var startPosition: Int = 0,
    var size: Int = 0
) {
    enum class TYPE {
        RESTART, LOAD_MORE
    }
}
