/*
 * Supplies relationship options as picker entries.
 */
package com.brararo.jewelry.entity.mine

import com.contrarywind.interfaces.IPickerViewData

data class RelationShip(
    val id: String? = null,
    val relationship: String? = null
): IPickerViewData {
    /**
     * A null relationship shows as empty picker text.
     */
    override fun getPickerViewText(): String {
        return relationship ?: ""
    }
}
