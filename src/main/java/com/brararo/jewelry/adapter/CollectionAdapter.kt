/*
 * Binds each collected Goods item to an item_collection_list row through BaseQuickAdapter's
 * convert callback. The selection marker appears only in edit mode, and its selected state follows
 * item.isSelect. Prices go through one shared Chinese-locale format.
 */
package com.brararo.jewelry.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.loadRoundImage
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Desc   : 商品收藏
 */
class CollectionAdapter : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_collection_list) {

    /**
     * Built lazily on the first bound row, then reused for every later row. With half-up rounding
     * and at least two fraction digits, a price of 3 formats as "3.00".
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).also {
            it.roundingMode = RoundingMode.HALF_UP
            it.minimumFractionDigits = 2
        }
    }

    override fun convert(holder: BaseViewHolder, item: Goods) {
        // Both the visibility and the selected flag are set on every bind, so a recycled row never
        // keeps the previous item's state.
        holder.setGone(R.id.ivSelect, !item.isEdit)
            .getView<TextView>(R.id.ivSelect).isSelected = item.isSelect
        // A null price skips the formatter and passes null as the text.
        holder.setText(R.id.tvName, item.name)
            .setText(R.id.tvPrice, item.price?.currency(format))
            .setText(R.id.tvAttribution, context.getString(R.string.place_of_attribution, item.city_name))
            .getView<ImageView>(R.id.ivGood).run {
                // A goods item without an image clears the picture a reused holder still shows.
                loadRoundImage(item.image, 10)
            }
    }
}
