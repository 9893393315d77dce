/*
 * Shows one order's details, keyed by an order id passed as an intent extra. initData asks
 * OrderViewModel to load the order, and the orderDetailLiveData observer fills the views; it then
 * calls showStatus for the status text and icon and setOrderUIStatus for the action buttons. Click
 * handlers read the id from the intent and the latest loaded detail from the live data, so they do
 * nothing until a detail has arrived. A status-change stream, filtered to this order id, either
 * closes the screen with a toast or reloads the detail. The loading indicator shown on receipt
 * confirmation is hidden by any view-model message or by a RECEIVE status change.
 */
package com.brararo.jewelry.module.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.OrderDetailGoodsAdapter
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.mine.OrderDetail
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.order.OrderListActivity.Status
import com.brararo.jewelry.popup.CommonDialog
import com.brararo.jewelry.popup.DialogListener
import com.brararo.jewelry.utils.clipData
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.OrderViewModel

import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class OrderDetailActivity :
    ViewModelActivity<OrderViewModel>(R.layout.activity_order_detail) {

    companion object {

        /**
         * The id goes under Constant.EXTRA_KEY, which every later lookup in this class reads.
         * Android requires a new-task flag when an activity is started from a non-Activity context
         * such as an application context, so the flag is added only in that case.
         */
        fun start(context: Context, orderId: String) {
            val intent = Intent(context, OrderDetailActivity::class.java).putExtra(Constant.EXTRA_KEY, orderId).singleTop()
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    /**
     * Lazy delegate, so the class reads it everywhere through viewModel.value.
     */
    override val viewModel: Lazy<OrderViewModel> = viewModels()

    /**
     * Holds the goods rows; each loaded detail replaces its whole list.
     */
    private val orderAdapter = OrderDetailGoodsAdapter()

    /**
     * Shared by every amount shown on this screen and passed to currency(). On its own it groups
     * thousands, rounds half up and keeps at least two decimals, so 1234.5 formats as "1,234.50".
     */
    private val format = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
    }

    /**
     * Kept as a field and replaced by a new dialog on each showConfirm call.
     */
    private var confirmDialog: CommonDialog? = null

    override fun initUI() {
        findViewById<RecyclerView>(R.id.rvGoodsList).adapter = orderAdapter
        // Both the agreement link and the contract button open the order's contract in
        // PDFActivity, and neither does anything while the detail or its contract is null.
        findViewById<TextView>(R.id.tvAgreement).setOnClickListener {
            viewModel.value.orderDetailLiveData.value?.contract?.let {
                PDFActivity.start(this, it)
            }
        }
        findViewById<TextView>(R.id.tvCopyNum).setOnClickListener {
            // Copies whatever tvOrderNum currently shows, which the detail observer sets from
            // order_num.
            clipData(findViewById<TextView>(R.id.tvOrderNum).text)
        }
        findViewById<TextView>(R.id.tvViewContract).setOnClickListener {
            viewModel.value.orderDetailLiveData.value?.contract?.let {
                PDFActivity.start(this, it)
            }
        }
        findViewById<TextView>(R.id.tvOrderCancel).setOnClickListener {
            // Only sends the request; the screen reacts when the status-change stream reports
            // USER_CANCEL for this id.
            intent.getStringExtra(Constant.EXTRA_KEY)?.let { order_id ->
                viewModel.value.orderCancel(order_id)
            }
        }
        findViewById<TextView>(R.id.tvOrderConfirm).setOnClickListener {
            // Navigation needs both the order id and the loaded pay_offline_type; if either is
            // null, the click is ignored.
            intent.getStringExtra(Constant.EXTRA_KEY)?.let { order_id ->
                viewModel.value.orderDetailLiveData.value?.pay_offline_type?.let { payType ->
                    OrderConfirmActivity.start(this, order_id, payType)
                }
            }
        }
        findViewById<TextView>(R.id.tvApplyRefund).setOnClickListener {
            // Opens the refund screen only when order_num, the intent id and total_amount are all
            // non-null.
            viewModel.value.orderDetailLiveData.value?.order_num?.let { order_no ->
                intent.getStringExtra(Constant.EXTRA_KEY)?.let { order_id ->
                    viewModel.value.orderDetailLiveData.value?.total_amount?.let { total_amount ->
                        ApplyRefundActivity.start(this, order_no, order_id, total_amount)
                    }
                }
            }
        }
        findViewById<TextView>(R.id.tvReceive).setOnClickListener {
            // The pay type is passed on so the dialog can choose its wording.
            intent.getStringExtra(Constant.EXTRA_KEY)?.let { order_id ->
                viewModel.value.orderDetailLiveData.value?.pay_offline_type?.let {
                    showConfirm(order_id, it)
                }
            }
        }
    }

    /**
     * submit shows the loading indicator before calling orderReceive. That indicator is hidden
     * again by the showMessageLiveData observer or by a RECEIVE status change. cancel does nothing
     * in this class.
     */
    private fun showConfirm(orderId: String, pay_offline_type: String) {
        confirmDialog = CommonDialog(this, 2, object : DialogListener {
            override fun submit() {
                showLoading(R.string.wait_receive)
                viewModel.value.orderReceive(orderId)
            }

            override fun cancel() {
            }
        })
        // Pay type "1" gets confirm_hint, and any other value, including an unknown one, gets
        // confirm_receipt_hint.
        confirmDialog?.setContent(
            getString(
                if (pay_offline_type == "1") {
                    R.string.confirm_hint
                } else {
                    R.string.confirm_receipt_hint
                }
            )
        )
        confirmDialog?.setConfirm(
            getString(R.string.confirm_receipt)
        )
        confirmDialog?.show()
    }

    /**
     * Also called to reload after status changes that do not close the screen. If the extra is
     * missing, nothing is requested and the detail observer never runs.
     */
    override fun initData() {
        intent.getStringExtra(Constant.EXTRA_KEY)?.let {
            viewModel.value.orderDetail(it)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any message from the view model hides the loading indicator, not only messages about
        // receipt.
        viewModel.value.showMessageLiveData.observe(this) {
            hideLoading()
        }
        viewModel.value.orderDetailLiveData.observe(this) { order ->
            findViewById<NestedScrollView>(R.id.root).isVisible = true
            findViewById<TextView>(R.id.tvUserInfo).text = "${order.name}    ${order.mobile}"
            findViewById<TextView>(R.id.tvUserAddress).text =
                "${order.province_text} ${order.city_text} ${order.district_text} ${order.address}"
            // A copy of goods_list is handed to the adapter; a null list passes null.
            orderAdapter.setNewInstance(order.goods_list?.toMutableList())
            // beginLength is 0 on a fresh builder, so the 0.8 size span covers exactly the price
            // prefix. The amount is appended after the span is set, and with EXCLUSIVE_EXCLUSIVE
            // it keeps normal size. For a one-character prefix, the span is [0, 1). SpannedString
            // then freezes the result.
            findViewById<TextView>(R.id.tvOrderTotalAmount).text = SpannableStringBuilder().apply {
                val beginLength = length
                append(getString(R.string.price))
                setSpan(RelativeSizeSpan(0.8f), beginLength, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(order.total_amount?.currency(format))
            }.let {
                SpannedString(it)
            }
            // Pay type "1" labels the row as per-bill and shows amount_stage. "2" and every other
            // value show total_amount, each under its own label.
            when (order.pay_offline_type) {
                "1" -> {
                    findViewById<TextView>(R.id.payTypeTv).text = getString(R.string.order_per_bill_str)
                    findViewById<TextView>(R.id.tvOrderPerBill).text = SpannableStringBuilder().apply {
                        val beginLength = length
                        append(getString(R.string.price))
                        setSpan(RelativeSizeSpan(0.8f), beginLength, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        append(order.amount_stage?.currency(format))
                    }.let {
                        SpannedString(it)
                    }
                }
                "2" -> {
                    findViewById<TextView>(R.id.payTypeTv).text = getString(R.string.pay_cash)
                    findViewById<TextView>(R.id.tvOrderPerBill).text = SpannableStringBuilder().apply {
                        val beginLength = length
                        append(getString(R.string.price))
                        setSpan(RelativeSizeSpan(0.8f), beginLength, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        append(order.total_amount?.currency(format))
                    }.let {
                        SpannedString(it)
                    }
                }
                else -> {
                    findViewById<TextView>(R.id.payTypeTv).text = getString(R.string.pay_amount)
                    findViewById<TextView>(R.id.tvOrderPerBill).text = SpannableStringBuilder().apply {
                        val beginLength = length
                        append(getString(R.string.price))
                        setSpan(RelativeSizeSpan(0.8f), beginLength, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        append(order.total_amount?.currency(format))
                    }.let {
                        SpannedString(it)
                    }
                }
            }

            findViewById<TextView>(R.id.tvOrderRemark).text = order.remark
            findViewById<TextView>(R.id.tvOrderNum).text = order.order_num
            findViewById<TextView>(R.id.tvOrderCreateTime).text = order.create_time
            // The delivery and receive rows are hidden when their time is null or blank, but the
            // text is assigned either way.
            findViewById<LinearLayout>(R.id.viewDeliveryTime).isVisible = !order.deliver_time.isNullOrBlank()
            findViewById<TextView>(R.id.tvOrderDeliveryTime).text = order.deliver_time
            findViewById<LinearLayout>(R.id.viewReceiveTime).isVisible = !order.received_time.isNullOrBlank()
            findViewById<TextView>(R.id.tvOrderReceiveTime).text = order.received_time
            // Status text and icon first, then the buttons; both read the same order.
            showStatus(order)
            setOrderUIStatus(order)
        }
        viewModel.value.subscribeOrderStatusChange().observe(this) {
            // Events for other orders are dropped. A missing extra compares as null, so it never
            // matches a non-null event id.
            if (it.orderId != intent.getStringExtra(Constant.EXTRA_KEY)) return@observe
            // Cancel, receive and refund outcomes close the screen after a toast. Any other status
            // reloads via initData, which pushes a new detail through the observer so
            // setOrderUIStatus rebuilds the buttons.
            when (it.change2Status) {
                Status.USER_CANCEL.type -> {
                    toast(R.string.cancel_success)
                    finish()
                }
                Status.RECEIVE.type -> {
                    // Ends the loading indicator that showConfirm's submit started.
                    hideLoading()
                    toast(R.string.receive_success)
                    finish()
                }
                Status.REFUND.type -> {
                    toast(R.string.apply_success)
                    finish()
                }
                else -> {
                    initData()
                }
            }
        }
    }

    /**
     * A return_status of "1" through "4" takes precedence over order.status, and all four use the
     * refund icon. A status with no branch leaves the text and icon from the previous load
     * unchanged. tvOrderDesc is set only for CONFIRM with a close_time or RECEIVE with a
     * delivery_time, so otherwise it keeps its earlier text.
     */
    private fun showStatus(order: OrderDetail) {
        when (order.return_status) {
            "1", "2" -> {
                findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.refund_ing)
                findViewById<TextView>(R.id.tvOrderStatus)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_refund, 0, 0, 0)
            }
            "3" -> {
                findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.refund_complete)
                findViewById<TextView>(R.id.tvOrderStatus)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_refund, 0, 0, 0)
            }
            "4" -> {
                findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.refuse_refund)
                findViewById<TextView>(R.id.tvOrderStatus)
                    .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_refund, 0, 0, 0)
            }
            else -> {
                when (order.status) {
                    Status.CONFIRM.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.CONFIRM.nameRes)
                        // close_time is multiplied by 1000, treating it as epoch seconds, and is
                        // formatted in the device's default time zone; for example, 60 becomes
                        // 60000 ms, one minute past the epoch.
                        order.close_time?.let { time ->
                            findViewById<TextView>(R.id.tvOrderDesc).text = getString(
                                R.string.order_close_format,
                                SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss",
                                    Locale.getDefault()
                                ).format(time * 1000)
                            )
                        }
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_confirm, 0, 0, 0)
                    }
                    Status.AUDIT.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.AUDIT.nameRes)
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_audit, 0, 0, 0)
                    }
                    Status.USER_CANCEL.type, Status.PLATFORM_CANCEL.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.mine_order_cancel)
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_cancel, 0, 0, 0)
                    }
                    Status.AUDIT_CANCEL.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.AUDIT_CANCEL.nameRes)
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_fail, 0, 0, 0)
                    }
                    Status.SEND.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.SEND.nameRes)
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_send, 0, 0, 0)
                    }
                    Status.RECEIVE.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.RECEIVE.nameRes)
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_receive, 0, 0, 0)
                        // The receive description is built from delivery_time, also read as epoch
                        // seconds, while the received_time row above uses received_time.
                        order.delivery_time?.let { time ->
                            findViewById<TextView>(R.id.tvOrderDesc).text = getString(
                                R.string.order_receive_format,
                                SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss",
                                    Locale.getDefault()
                                ).format(time * 1000)
                            )
                        }
                    }
                    // These six statuses share one finished label and icon, and the same group is
                    // handled together in setOrderUIStatus.
                    Status.AMORTIZATION.type, Status.OVERDUE.type, Status.LEGAL.type, Status.ANOMALY.type, Status.BEFORE.type, Status.NORMAL.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.mine_order_done)
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_done, 0, 0, 0)
                    }
                    // PAY reuses the CONFIRM icon with its own label.
                    Status.PAY.type -> {
                        findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.PAY.nameRes)
                        findViewById<TextView>(R.id.tvOrderStatus)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_confirm, 0, 0, 0)
                    }
                }
            }
        }
    }

    /**
     * The buttons are hidden first, so a reload after a status change shows only the new status's
     * buttons. A status with no branch leaves them all hidden.
     */
    private fun setOrderUIStatus(order: OrderDetail) {
        listOf(R.id.viewButton, R.id.tvOrderCancel, R.id.tvOrderConfirm, R.id.tvApplyRefund, R.id.tvReceive)
            .forEach { findViewById<View>(it).isVisible = false }
        when (order.status) {
            // The cancel button gets an outline style here (B33 text on a stroke background),
            // shown beside confirm. The reset loop above only hides views, so this style stays on
            // the button if a later reload lands on AUDIT.
            Status.CONFIRM.type -> {
                findViewById<LinearLayout>(R.id.viewButton).isVisible = true
                findViewById<TextView>(R.id.tvOrderCancel).isVisible = true
                findViewById<TextView>(R.id.tvOrderCancel).setTextColor(ContextCompat.getColor(this, R.color.B33))
                findViewById<TextView>(R.id.tvOrderCancel).setBackgroundResource(R.drawable.stroke_333333_r5)
                findViewById<TextView>(R.id.tvOrderConfirm).isVisible = true
            }
            // AUDIT shows only the cancel button, with whatever colours it already has.
            Status.AUDIT.type -> {
                findViewById<LinearLayout>(R.id.viewButton).isVisible = true
                findViewById<TextView>(R.id.tvOrderCancel).isVisible = true
            }
            Status.SEND.type -> {
                findViewById<LinearLayout>(R.id.viewButton).isVisible = true
                // Refund is offered only when can_apply_refund is exactly "1"; null or any other
                // value hides it.
                if (order.can_apply_refund == "1") {
                    findViewById<TextView>(R.id.tvApplyRefund).isVisible = true
                }
            }
            Status.RECEIVE.type -> {
                findViewById<LinearLayout>(R.id.viewButton).isVisible = true
                // When refund appears next to the receive button, it takes the outline style so
                // the two buttons look different.
                if (order.can_apply_refund == "1") {
                    findViewById<TextView>(R.id.tvApplyRefund).isVisible = true
                    findViewById<TextView>(R.id.tvApplyRefund).setTextColor(
                        ContextCompat.getColor(this, R.color.B33)
                    )
                    findViewById<TextView>(R.id.tvApplyRefund).setBackgroundResource(R.drawable.stroke_333333_r5)
                }
                // The receive button shows for every RECEIVE order, whether or not refund is
                // allowed.
                findViewById<TextView>(R.id.tvReceive).isVisible = true
            }
            Status.AMORTIZATION.type, Status.OVERDUE.type, Status.LEGAL.type, Status.ANOMALY.type, Status.BEFORE.type, Status.NORMAL.type -> {
                findViewById<LinearLayout>(R.id.viewButton).isVisible = true
                if (order.can_apply_refund == "1") {
                    findViewById<TextView>(R.id.tvApplyRefund).isVisible = true
                }
                // The contract row appears only for pay type "1". When refund is not offered, the
                // contract button takes the filled style as the sole action.
                if (order.pay_offline_type == "1") {
                    findViewById<LinearLayout>(R.id.contractLl).isVisible = true
                    findViewById<TextView>(R.id.tvViewContract).isVisible = true
                    if (order.can_apply_refund != "1") {
                        findViewById<TextView>(R.id.tvViewContract).setTextColor(ContextCompat.getColor(this, R.color.white))
                        findViewById<TextView>(R.id.tvViewContract).setBackgroundResource(R.drawable.shape_8d1212_r5)
                    }
                } else {
                    // contractLl and tvViewContract are not in the reset list, so they are hidden
                    // here explicitly; statuses outside this group leave them as the previous load
                    // set them.
                    findViewById<LinearLayout>(R.id.contractLl).isVisible = false
                    findViewById<TextView>(R.id.tvViewContract).isVisible = false
                }
            }
        }
    }
}
