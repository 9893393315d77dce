/*
 * Row holder that creates its own OrderGoodsAdapter with the holder and keeps it for the holder's
 * lifetime.
 */
package com.brararo.jewelry.adapter.holder

import android.view.View
import com.brararo.jewelry.adapter.OrderGoodsAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class OrderListViewHolder(view: View) : BaseViewHolder(view) {
    val goodsAdapter = OrderGoodsAdapter()
}
