/*
 * Binds tab titles, marking the tab at selectedPosition as selected, bold and underlined in dark
 * red, while every other tab gets a transparent underline.
 */
package com.brararo.jewelry.adapter

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R

/**
 * 标题适配器
 */
class TitleAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_title_tab) {

    var selectedPosition: Int = 0
    set(value) {
        // Each change refreshes the whole list so both the previously and newly selected tabs
        // rebind.
        field = value
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tvTitle, item)
        val tvTitle = holder.getView<TextView>(R.id.tvTitle)
        tvTitle.isSelected = holder.layoutPosition == selectedPosition
        tvTitle.paint.isFakeBoldText = holder.layoutPosition == selectedPosition
        val viewLine = holder.getView<View>(R.id.viewLine)
        viewLine.backgroundTintList = ContextCompat.getColorStateList(viewLine.context, when(holder.layoutPosition == selectedPosition) {
            true -> R.color.color_8D1212
            false -> R.color.transparent
        })
    }

}
