/*
 * Shows each proxy's username in a row and marks the row at selectedPosition as selected. Rows
 * whose id is "0" are shown disabled.
 */
package com.brararo.jewelry.module.order

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.MineAgent

class OrderConfirmItemAdapter(layoutResId: Int) :
    BaseQuickAdapter<MineAgent, BaseViewHolder>(layoutResId) {

    /**
     * Takes a new value only if it differs from the current one, lies within the list and does not
     * point at an id of "0". It then redraws all rows.
     */
    var selectedPosition: Int = 0
        set(value) {
            if (field != value && value in data.indices && data[value].id != "0") {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun convert(holder: BaseViewHolder, item: MineAgent) {
        holder.setText(R.id.tvName, item.username)
        holder.itemView.isSelected = selectedPosition == holder.adapterPosition
        holder.itemView.isEnabled = data.isEmpty() || item.id != "0"
    }
}
