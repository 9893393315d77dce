/*
 * Binds each order in a paged order list to a row showing its number, a status label, action
 * buttons and a nested list of its goods. convert sets the label first through showStatus, where a
 * refund state overrides the order state. It then calls restoreItemStatus, which resets the
 * buttons and preview layouts and reveals those the order state allows. Each row owns a goods
 * adapter that onItemViewHolderCreated attaches to the inner RecyclerView, along with one shared
 * spacing decoration. Because holders are recycled, each matched branch first restores a default
 * look before changing views.
 */
package com.brararo.jewelry.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.holder.OrderListViewHolder
import com.brararo.jewelry.entity.mine.Orders
import com.brararo.jewelry.module.order.OrderListActivity
import com.brararo.jewelry.utils.px
import com.brararo.jewelry.utils.screenWidth

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * 订单列表适配器
 */
class OrderListAdapter : BaseQuickAdapter<Orders, OrderListViewHolder>(R.layout.item_order_list), LoadMoreModule {

    /**
     * One decoration instance is shared by every row's goods list. lazy delays reading context
     * until the first holder is created in onItemViewHolderCreated. The drawable is transparent,
     * so the divider itself draws nothing visible.
     */
    private val decoration by lazy {
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ColorDrawable(Color.TRANSPARENT).apply {
                setBounds(0, 0, context.screenWidth, 15.px)
            })
        }
    }

    private val format = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
    }

    /**
     * showStatus may reveal tvOrderDetail for a refund, but restoreItemStatus then hides and
     * reshows it per order state, so the final button layout follows status. can_apply_refund
     * counts as true only when it is exactly "1"; null or any other value hides refund actions.
     * goodsAdapter.status is set before setList so the goods rows bind with this order's status.
     */
    override fun convert(holder: OrderListViewHolder, item: Orders) {
        holder.setText(R.id.tvOrderNo, context.getString(R.string.order_num_format, item.order_num))
        showStatus(holder, item.status, item.return_status)
        restoreItemStatus(holder, item.status, item.can_apply_refund == "1")
        holder.goodsAdapter.status = item.status
        holder.goodsAdapter.setList(item.goods_list)
    }

    /**
     * Runs when a holder is created rather than on each bind, so recycling a row does not add the
     * adapter, the click forwarding or the decoration again.
     */
    override fun onItemViewHolderCreated(viewHolder: OrderListViewHolder, viewType: Int) {
        val recyclerView = viewHolder.getView<RecyclerView>(R.id.rvGoodsList)
        val goodsAdapter = viewHolder.goodsAdapter
        // 点击商品时转发为整个列表的点击
        goodsAdapter.setOnItemClickListener { _, _, _ ->
            recyclerView.performClick()
        }
        recyclerView.adapter = goodsAdapter
        recyclerView.addItemDecoration(decoration)
    }

    /**
     * Default label look is dark red text. The cancelled and finished branches recolour it gray
     * afterwards, so this call must come first.
     */
    private fun setViewStatus(viewHolder: BaseViewHolder) {
        viewHolder.setTextColorRes(R.id.tvOrderStatus, R.color.color_8D1212)
    }

    /**
     * Baseline applied first by every restoreItemStatus branch: dark order number, both buttons
     * with white text on a filled red background, and both buttons and both preview layouts
     * hidden. Branches then reveal or restyle only what their state needs, so a recycled row does
     * not keep another order's buttons.
     */
    private fun setViewGone(viewHolder: BaseViewHolder) {
        viewHolder.setTextColorRes(R.id.tvOrderNo, R.color.B33)
            .setTextColorRes(R.id.tvOrderDetail, R.color.white)
            .setTextColorRes(R.id.tvOrderView, R.color.white)
            .setBackgroundResource(R.id.tvOrderDetail, R.drawable.shape_8d1212_r5)
            .setBackgroundResource(R.id.tvOrderView, R.drawable.shape_8d1212_r5)
            .setGone(R.id.tvOrderDetail, true)
            .setGone(R.id.tvOrderView, true)
            .setGone(R.id.iphonePreviewLayout, true)
            .setGone(R.id.androidPreviewLayout, true)
    }

    private fun showStatus(holder: BaseViewHolder, status: String?, return_status: String?) {
        // A refund state wins over the order status: each case sets its refund label and returns
        // before the status chain. Example: return_status "3" on a received order shows the
        // refund-complete label, while restoreItemStatus still lays out the buttons for the
        // received state.
        when (return_status) {
            "1" -> {   //退款中
                setViewStatus(holder)
                holder.setText(R.id.tvOrderStatus, context.getString(R.string.refund_ing))
                    .setGone(R.id.tvOrderDetail, false)
                return
            }

            "2" -> {    //退款中
                setViewStatus(holder)
                holder.setText(R.id.tvOrderStatus, context.getString(R.string.refund_ing))
                    .setGone(R.id.tvOrderDetail, false)
                return
            }

            "3" -> {    //退款成功
                setViewStatus(holder)
                holder.setText(R.id.tvOrderStatus, context.getString(R.string.refund_complete))
                    .setGone(R.id.tvOrderDetail, false)
                return
            }

            "4" -> {    //拒绝退款
                setViewStatus(holder)
                holder.setText(R.id.tvOrderStatus, context.getString(R.string.refuse_refund))
                    .setGone(R.id.tvOrderDetail, false)
                return
            }
        }

        // Without a refund state the label follows the order status. A status matching no branch
        // leaves the label text and colour as they were.
        if (status == OrderListActivity.Status.CONFIRM.type) {
            setViewStatus(holder)
            holder.setText(R.id.tvOrderStatus, context.getString(OrderListActivity.Status.CONFIRM.nameRes))
        } else if (status == OrderListActivity.Status.AUDIT_CANCEL.type) {
            setViewStatus(holder)
            holder.setText(R.id.tvOrderStatus, context.getString(OrderListActivity.Status.AUDIT_CANCEL.nameRes))
        } else if (status == OrderListActivity.Status.AUDIT.type) {
            setViewStatus(holder)
            holder.setText(R.id.tvOrderStatus, context.getString(OrderListActivity.Status.AUDIT.nameRes))
        } else if (status == OrderListActivity.Status.USER_CANCEL.type || status == OrderListActivity.Status.PLATFORM_CANCEL.type) {    //已取消
            setViewStatus(holder)
            holder.setTextColorRes(R.id.tvOrderStatus, R.color.G99)
                .setText(R.id.tvOrderStatus, context.getString(R.string.mine_order_cancel))
        } else if (status == OrderListActivity.Status.SEND.type) {
            setViewStatus(holder)
            holder.setText(R.id.tvOrderStatus, context.getString(OrderListActivity.Status.SEND.nameRes))
        } else if (status == OrderListActivity.Status.RECEIVE.type) {
            setViewStatus(holder)
            holder.setText(R.id.tvOrderStatus, context.getString(OrderListActivity.Status.RECEIVE.nameRes))
        } else if (status == OrderListActivity.Status.AMORTIZATION.type || status == OrderListActivity.Status.OVERDUE.type || status == OrderListActivity.Status.LEGAL.type || status == OrderListActivity.Status.ANOMALY.type || status == OrderListActivity.Status.BEFORE.type || status == OrderListActivity.Status.NORMAL.type) {    //已完成
            setViewStatus(holder)
            holder.setTextColorRes(R.id.tvOrderStatus, R.color.G99)
                .setText(R.id.tvOrderStatus, context.getString(R.string.mine_order_done))
        } else if (status == OrderListActivity.Status.PAY.type) {
            setViewStatus(holder)
            holder.setText(R.id.tvOrderStatus, context.getString(OrderListActivity.Status.PAY.nameRes))
        }
    }

    private fun restoreItemStatus(holder: BaseViewHolder, status: String?, can_apply_refund: Boolean) {
        // can_apply_refund only matters in the sent, received and finished branches.
        if (status == OrderListActivity.Status.CONFIRM.type) {
            setViewGone(holder)
            // Confirm and audit orders get an outlined detail button and the Android preview
            // layout.
            holder.setTextColorRes(R.id.tvOrderDetail, R.color.B33)
                .setBackgroundResource(R.id.tvOrderDetail, R.drawable.stroke_333333_r5)
                .setGone(R.id.tvOrderDetail, false)
                .setGone(R.id.androidPreviewLayout, false)
        } else if (status == OrderListActivity.Status.AUDIT_CANCEL.type) {
            setViewGone(holder)
            holder.setGone(R.id.tvOrderDetail, false)
        } else if (status == OrderListActivity.Status.AUDIT.type) {
            setViewGone(holder)
            holder.setTextColorRes(R.id.tvOrderDetail, R.color.B33)
                .setBackgroundResource(R.id.tvOrderDetail, R.drawable.stroke_333333_r5)
                .setGone(R.id.tvOrderDetail, false)
                .setGone(R.id.androidPreviewLayout, false)
        } else if (status == OrderListActivity.Status.USER_CANCEL.type || status == OrderListActivity.Status.PLATFORM_CANCEL.type) {    //已取消
            setViewGone(holder)
            // Cancelled orders gray the order number and keep the filled red detail button.
            holder.setTextColorRes(R.id.tvOrderNo, R.color.G99)
                .setGone(R.id.tvOrderDetail, false)
        } else if (status == OrderListActivity.Status.SEND.type) {
            setViewGone(holder)
            // With refunds allowed, the detail button becomes outlined and tvOrderView appears in
            // the filled red style from setViewGone. Otherwise only the filled detail button
            // shows.
            if (can_apply_refund) {
                holder.setTextColorRes(R.id.tvOrderDetail, R.color.B33)
                    .setBackgroundResource(R.id.tvOrderDetail, R.drawable.stroke_333333_r5)
                    .setGone(R.id.tvOrderDetail, false)
                    .setGone(R.id.tvOrderView, false)
            } else {
                holder.setGone(R.id.tvOrderDetail, false)
                    .setGone(R.id.tvOrderView, true)
            }
        } else if (status == OrderListActivity.Status.RECEIVE.type) {
            setViewGone(holder)
            // Received orders outline both buttons and show the iPhone preview layout; tvOrderView
            // shows only when refunds are allowed.
            holder.setTextColorRes(R.id.tvOrderDetail, R.color.B33)
                .setTextColorRes(R.id.tvOrderView, R.color.B33)
                .setBackgroundResource(R.id.tvOrderDetail, R.drawable.stroke_333333_r5)
                .setBackgroundResource(R.id.tvOrderView, R.drawable.stroke_333333_r5)
                .setGone(R.id.tvOrderDetail, false)
                .setGone(R.id.tvOrderView, !can_apply_refund)
                .setGone(R.id.iphonePreviewLayout, false)
        } else if (status == OrderListActivity.Status.AMORTIZATION.type || status == OrderListActivity.Status.OVERDUE.type || status == OrderListActivity.Status.LEGAL.type || status == OrderListActivity.Status.ANOMALY.type || status == OrderListActivity.Status.BEFORE.type || status == OrderListActivity.Status.NORMAL.type) {    //已完成
            // Finished orders follow the same refund rule as sent ones.
            setViewGone(holder)
            if (can_apply_refund) {
                holder.setTextColorRes(R.id.tvOrderDetail, R.color.B33)
                    .setBackgroundResource(R.id.tvOrderDetail, R.drawable.stroke_333333_r5)
                    .setGone(R.id.tvOrderDetail, false)
                    .setGone(R.id.tvOrderView, false)
            } else {
                holder.setGone(R.id.tvOrderDetail, false)
                    .setGone(R.id.tvOrderView, true)
            }
        } else if (status == OrderListActivity.Status.PAY.type) {
            setViewGone(holder)
            holder.setGone(R.id.tvOrderDetail, false)
        }
    }

    private fun isOrderCanceled(item: Orders): Boolean {
        return (item.status == OrderListActivity.Status.PLATFORM_CANCEL.type || item.status == OrderListActivity.Status.USER_CANCEL.type)
    }

}
