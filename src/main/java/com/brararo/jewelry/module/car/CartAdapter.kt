/*
 * Binds each cart item's name, spec text, formatted price, rounded image and selection mark into
 * the item layout. The price is formatted with the owning CartFragment's shared NumberFormat.
 */
package com.brararo.jewelry.module.car

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.loadRoundImage

class CartAdapter(private val fragment: CartFragment) :
    BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_cart_order), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: Goods) {
        holder.setText(R.id.tvName, item.name)
            .setText(R.id.tvDesc, "规格：${item.specs}g")
            .setText(R.id.tvPrice, item.price?.currency(fragment.format))
            .getView<ImageView>(R.id.ivGood).apply {
                item.image?.let { loadRoundImage(it, 10) }
            }
        // The mark is driven only by item.selected, so a rebind after notifyDataSetChanged shows
        // whatever selection the fragment last wrote into each Goods.
        holder.getView<ImageView>(R.id.ivState).isSelected = item.selected
    }

}
