// Stand-in for Android-PickerView's IPickerViewData (not served): an item that a picker shows as text.
package com.contrarywind.interfaces

interface IPickerViewData {
    fun getPickerViewText(): String
}
