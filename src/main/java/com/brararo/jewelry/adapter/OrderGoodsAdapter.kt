/*
 * Binds order goods to item_order_goods rows in the order list, laid out like the detail rows but
 * styled by status. Callers must set status before rows bind, because convert reads it for every
 * row. Rows from a user-cancelled order show name, price and spec in grey. The order-type icon
 * shows only for amortization, overdue or legal orders.
 */
package com.brararo.jewelry.adapter

import android.widget.ImageView
import androidx.core.text.buildSpannedString
import androidx.core.text.scale
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.OrderGoods
import com.brararo.jewelry.module.order.OrderListActivity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.loadRoundImage
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Desc   : 订单商品
 */
class OrderGoodsAdapter : BaseQuickAdapter<OrderGoods, BaseViewHolder>(R.layout.item_order_goods) {

    private val format: NumberFormat = NumberFormat.getNumberInstance(Locale.CHINA).also {
        it.roundingMode = RoundingMode.HALF_UP
        it.minimumFractionDigits = 2
    }

    /**
     * Compared with OrderListActivity.Status type strings. A null value matches none of them, so
     * rows get normal colours and no icon. Changing it does not rebind rows that are already
     * shown.
     */
    var status: String? = null

    override fun convert(holder: BaseViewHolder, item: OrderGoods) {
        holder.setText(R.id.tvGoodsName, item.name)
            .setText(R.id.tvGoodsSpec, context.getString(R.string.spec_format, item.specs))
            .setText(R.id.tvGoodsPrice, buildSpannedString {
                scale(0.8f) {
                    append(context.getString(R.string.price))
                }
                // The amount is appended after the 80%-scaled label and keeps full size.
                append(item.price?.currency(format))
            })
            .setTextColorRes(R.id.tvGoodsName, if (status == OrderListActivity.Status.USER_CANCEL.type) R.color.G99 else R.color.B33)
            .setTextColorRes(R.id.tvGoodsPrice, if (status == OrderListActivity.Status.USER_CANCEL.type) R.color.G99 else R.color.RD5)
            .setTextColorRes(R.id.tvGoodsSpec, if (status == OrderListActivity.Status.USER_CANCEL.type) R.color.G99 else R.color.color_666666)
            .setVisible(R.id.orderTypeIv, status == OrderListActivity.Status.AMORTIZATION.type || status == OrderListActivity.Status.OVERDUE.type || status == OrderListActivity.Status.LEGAL.type)

            .getView<ImageView>(R.id.ivGoodsCover).also {
                // A null image becomes an empty string before it is loaded.
                it.loadRoundImage(item.image ?: "", 10)
            }
    }
}
