/*
 * Shows each OrderGoods of an order detail as a row with name, spec, price and a rounded cover
 * image. The price is one spanned string: a smaller price label followed by the amount formatted
 * with this adapter's own number format.
 */
package com.brararo.jewelry.adapter

import android.widget.ImageView
import androidx.core.text.buildSpannedString
import androidx.core.text.scale
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.OrderGoods
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.loadRoundImage
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Desc   : 订单详情商品列表
 */
class OrderDetailGoodsAdapter : BaseQuickAdapter<OrderGoods, BaseViewHolder>(R.layout.item_order_detail_goods) {

    var status: String? = null

    /**
     * Built when the adapter is created and shared by all rows; a price of 5 shows as "5.00".
     */
    private val format: NumberFormat = NumberFormat.getNumberInstance(Locale.CHINA).also {
        it.roundingMode = RoundingMode.HALF_UP
        it.minimumFractionDigits = 2
    }

    override fun convert(holder: BaseViewHolder, item: OrderGoods) {
        holder.setText(R.id.tvGoodsName, item.name)
            .setText(R.id.tvGoodsSpec, context.getString(R.string.spec_format, item.specs))
            .setText(R.id.tvGoodsPrice, buildSpannedString {
                // Only the label inside this block is drawn at 80% size; the amount appended after
                // it keeps full size.
                scale(0.8f) {
                    append(context.getString(R.string.price))
                }
                append(item.price?.currency(format))
            })
            .getView<ImageView>(R.id.ivGoodsCover).also {
                // A null image is passed on as an empty string, with the same corner value of 10
                // as the other adapters.
                it.loadRoundImage(item.image ?: "", 10)
            }
    }
}
