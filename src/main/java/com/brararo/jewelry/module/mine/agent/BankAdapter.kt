/*
 * Binds each bank card to a row labelled with the bank name and the card number's last four digits
 * in full-width parentheses, and marks the row at selectedPosition as selected.
 */
package com.brararo.jewelry.module.mine.agent

import android.annotation.SuppressLint
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.BankData

@SuppressLint("NotifyDataSetChanged")
class BankAdapter(layoutResId: Int) : BaseQuickAdapter<BankData, BaseViewHolder>(layoutResId) {

    /**
     * select position
     */
    var selectedPosition: Int = 0
        set(value) {
            // Redraws every row only on a real change, so each convert call reassigns the selected
            // state.
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun convert(holder: BaseViewHolder, item: BankData) {
        holder.itemView.isSelected = selectedPosition == holder.adapterPosition
        item.withdrawal_bank_num?.run {
            val name = item.withdrawal_bank_name
            val lastFour = substring(length - 4, length)
            holder.setText(R.id.bankTv, name + "（$lastFour）")
        }

    }
}
