/*
 * Binds category names into a list where the row at selectedPosition is drawn selected, larger, on
 * white with a side indicator, and every other row is reset to the plain look.
 */
package com.brararo.jewelry.adapter

import android.util.TypedValue.COMPLEX_UNIT_SP
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.Sort

/**
 * 分类适配器
 */
class SortAdapter : BaseQuickAdapter<Sort, BaseViewHolder>(R.layout.item_sort_category) {

    /**
     * Setting this does not refresh rows; the caller must notify the adapter so the old and new
     * selected rows rebind.
     */
    var selectedPosition: Int = 0

    override fun convert(holder: BaseViewHolder, item: Sort) {
        val tvTitle = holder.getView<TextView>(R.id.tvTitle)
        tvTitle.text = item.name
        if (holder.layoutPosition == selectedPosition) {
            tvTitle.isSelected = true
            tvTitle.setTextSize(COMPLEX_UNIT_SP, 18f)
            tvTitle.setBackgroundResource(R.color.white)
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.indicator_sort_vertical, 0, 0, 0)
        } else {
            tvTitle.isSelected = false
            tvTitle.setBackgroundResource(R.color.transparent)
            tvTitle.setTextSize(COMPLEX_UNIT_SP, 15f)
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

}
