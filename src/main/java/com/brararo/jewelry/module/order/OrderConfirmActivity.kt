/*
 * Drives the order confirmation screen: it loads the order detail, the user's proxy list and the
 * purchase rule URL, lets the user pick a proxy, and submits the order with that proxy. The
 * payOfflineType extra decides the layout: "1" shows the per-period amount, period count, days and
 * an agreement row that must be ticked before confirming, while any other value shows only the
 * total. The submit result is routed by the order's pay_type to Alipay, WeChat Pay or an audit
 * notice. Each payment outcome is reported back through finishPay, and a 200 answer sends the user
 * to the order list.
 */
package com.brararo.jewelry.module.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.text.buildSpannedString
import androidx.core.text.scale
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.config.Constant
import com.google.gson.Gson
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.module.mine.agent.AddProxyActivity
import com.brararo.jewelry.module.mine.auth.AuthActivity
import com.brararo.jewelry.popup.RulePopupWindow
import com.brararo.jewelry.utils.PayUtils
import com.brararo.jewelry.utils.WXPayEntity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.single
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.OrderViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class OrderConfirmActivity :
    ViewModelActivity<OrderViewModel>(R.layout.activity_order_confirm) {

    /**
     * Holds the proxy rows; the confirm button reads its selectedPosition to choose the proxy id
     * sent with the order.
     */
    private val itemAdapter = OrderConfirmItemAdapter(R.layout.item_order_bill)
    /**
     * Keeps at least two decimals and rounds half up, so 1234.5 becomes "1,234.50" with the China
     * grouping separator.
     */
    private val format = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
    }
    /**
     * Built only on first use; the callback marks tvAgree selected, which is what the instalment
     * check on the confirm button looks at.
     */
    private val rulePopupWindow by lazy {
        RulePopupWindow(this) {
            val tvAgree = findViewById<TextView>(R.id.tvAgree)
            tvAgree.isSelected = true
        }
    }
    /**
     * Back press and outside taps are disabled, so only the cancel button closes it. Confirm
     * requests the user's info and leaves the popup open; the reply arrives in mineLiveData, which
     * opens AuthActivity when authentication_status is 0.
     */
    private val realNamePopupWindow: QuickPopup by lazy {
        QuickPopupBuilder
            .with(this)
            .contentView(R.layout.popup_real_name)
            .config(
                QuickPopupConfig()
                    .backpressEnable(false)
                    .outSideDismiss(false)
                    .withClick(R.id.realNameCancelTv) {
                        realNamePopupWindow.dismiss()
                    }
                    .withClick(R.id.realNameConfirmTv) {
                        viewModel.value.getMyInfo()
                    }
            )
            .build()
    }

    companion object {

        /**
         * Adds a new-task flag when the context is not an Activity, because Android requires that
         * flag to start an activity from such a context.
         */
        fun start(context: Context, orderId: String, payOfflineType: String) {
            val intent = Intent(context, OrderConfirmActivity::class.java)
                .putExtra(Constant.EXTRA_KEY, orderId)
                .putExtra(Constant.EXTRA_KEY_SECOND, payOfflineType)
                .singleTop()
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

    }

    /**
     * Stays true until the rule popup has been shown once; all three click handlers read and clear
     * it.
     */
    private var isFirst = true
    /**
     * "1" selects the instalment layout and the agreement check; any other value selects the
     * single-total layout.
     */
    private var payOfflineType = "0" //支付方式
    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initUI() {
        // A missing extra falls back to "0", the single-total path.
        payOfflineType = intent.getStringExtra(Constant.EXTRA_KEY_SECOND) ?: "0"
        val rvProxy = findViewById<RecyclerView>(R.id.rvProxy)
        rvProxy.adapter = itemAdapter
        // The adapter's setter may ignore the tap, for example on a row whose id is "0".
        itemAdapter.setOnItemClickListener { _, _, position ->
            itemAdapter.selectedPosition = position
        }
        val tvAddProxy = findViewById<TextView>(R.id.tvAddProxy)
        tvAddProxy.setOnClickListener { AddProxyActivity.startActivity(this) }
        val tvAgree = findViewById<TextView>(R.id.tvAgree)
        tvAgree.setOnClickListener {
            // The first tap on an unticked box opens the rules instead of ticking it. If the rule
            // URL has not loaded yet, nothing happens and isFirst stays true.
            if (isFirst && !it.isSelected) {
                viewModel.value.ruleLiveData.value?.let { url ->
                    rulePopupWindow.showPopupWindow(true)
                    rulePopupWindow.loadUrl(url)
                    isFirst = false
                }
            } else {
                it.isSelected = !it.isSelected
            }
        }
        val tvAgreement = findViewById<TextView>(R.id.tvAgreement)
        // Opens the rules whenever the URL is loaded; only the first showing passes true.
        tvAgreement.setOnClickListener {
            viewModel.value.ruleLiveData.value?.let { url ->
                if (isFirst) {
                    rulePopupWindow.showPopupWindow(true)
                    isFirst = false
                } else {
                    rulePopupWindow.showPopupWindow(false)
                }
                rulePopupWindow.loadUrl(url)
            }
        }
        val btnConfirm = findViewById<Button>(R.id.btnConfirm)
        btnConfirm.setOnClickListener {
            // For instalment orders, an unticked agreement blocks the submit: the first time it
            // opens the rules, and after that it shows a toast.
            val isInstalment = payOfflineType == "1"
            if (isInstalment) {
                if (!tvAgree.isSelected) {
                    if (isFirst) {
                        viewModel.value.ruleLiveData.value?.let { url ->
                            rulePopupWindow.showPopupWindow(true)
                            rulePopupWindow.loadUrl(url)
                            isFirst = false
                        }
                    } else {
                        toast(R.string.please_agree_agreement)
                    }
                    return@setOnClickListener
                }
            }

            // With an empty proxy list the default index 0 is out of range, so this shows the
            // select-proxy toast.
            if (itemAdapter.selectedPosition < 0 || itemAdapter.selectedPosition >= itemAdapter.data.size) {
                toast(R.string.please_select_proxy)
                return@setOnClickListener
            }
            val orderId = intent.getStringExtra(Constant.EXTRA_KEY)
            val proxyId = itemAdapter.data[itemAdapter.selectedPosition].id
            // A blank order or proxy id skips the request without any message.
            if (!orderId.isNullOrBlank() && !proxyId.isNullOrBlank()) {
                viewModel.value.orderConfirm(orderId, proxyId)
            }
        }
    }

    override fun initData() {
        // The three results arrive through the observers registered in initViewModel.
        intent.getStringExtra(Constant.EXTRA_KEY)?.let { viewModel.value.orderDetail(it) }
        viewModel.value.mineAgents()
        viewModel.value.buyRule()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.orderDetailLiveData.observe(this) {
            val isInstalment = payOfflineType == "1"
            if (isInstalment) {
                val tvHint = findViewById<TextView>(R.id.hintTv)
                tvHint.text = getString(R.string.order_confirm_hint)
                val tvOrderTotalAmount = findViewById<TextView>(R.id.tvOrderTotalAmount)
                tvOrderTotalAmount.visibility = View.VISIBLE
                val dayFl = findViewById<FrameLayout>(R.id.dayFl)
                dayFl.visibility = View.VISIBLE
                val countFl = findViewById<FrameLayout>(R.id.countFl)
                countFl.visibility = View.VISIBLE
                val agreementLl = findViewById<LinearLayout>(R.id.agreementLl)
                agreementLl.visibility = View.VISIBLE
                val tvOrderPerAmount = findViewById<TextView>(R.id.tvOrderPerAmount)
                tvOrderPerAmount.text = buildSpannedString {
                    // The price label is drawn at 60% of the text size in front of the amount.
                    scale(0.6f) {
                        append(getString(R.string.price))
                    }
                    // Instalment mode shows the per-period amount here and the full total in
                    // tvOrderTotalAmount.
                    append(it.amount_stage?.currency(format))
                }
                tvOrderTotalAmount.text =
                    getString(R.string.total_amount_format_2, it.total_amount?.currency(format))
                val tvOrderCount = findViewById<TextView>(R.id.tvOrderCount)
                tvOrderCount.text =
                    getString(R.string.periods_format, it.total_stage)
                val tvOrderDay = findViewById<TextView>(R.id.tvOrderDay)
                tvOrderDay.text =
                    getString(R.string.day_format, it.date_stage)
            } else {
                val tvHint = findViewById<TextView>(R.id.hintTv)
                tvHint.text = getString(R.string.total_amount)
                val tvOrderTotalAmount = findViewById<TextView>(R.id.tvOrderTotalAmount)
                tvOrderTotalAmount.visibility = View.GONE
                val dayFl = findViewById<FrameLayout>(R.id.dayFl)
                dayFl.visibility = View.GONE
                val countFl = findViewById<FrameLayout>(R.id.countFl)
                countFl.visibility = View.GONE
                val agreementLl = findViewById<LinearLayout>(R.id.agreementLl)
                agreementLl.visibility = View.GONE
                val tvOrderPerAmount = findViewById<TextView>(R.id.tvOrderPerAmount)
                tvOrderPerAmount.text = buildSpannedString {
                    scale(0.6f) {
                        append(getString(R.string.price))
                    }
                    append(it.total_amount?.currency(format))
                }
            }
        }
        viewModel.value.agentsLiveData.observe(this) {
            // The add-proxy entry is shown only while the user has fewer than three proxies.
            if (it.isEmpty() || it.size < 3) {
                val tvAddProxy = findViewById<TextView>(R.id.tvAddProxy)
                tvAddProxy.visibility = View.VISIBLE
            } else {
                val tvAddProxy = findViewById<TextView>(R.id.tvAddProxy)
                tvAddProxy.visibility = View.GONE
            }
            itemAdapter.setNewInstance(it.toMutableList())
            // The setter skips this when the index is already 0 or the first proxy's id is "0". In
            // that case the old index stays, and the bounds check on confirm catches it if it now
            // falls outside the new list.
            itemAdapter.selectedPosition = 0
        }
        viewModel.value.orderConfirmCodeLiveData.observe(this) {
            // Only the code 7005 opens the real-name popup; other values are ignored.
            if (it == null || 7005 != it) return@observe
            realNamePopupWindow.showPopupWindow()
        }

        viewModel.value.orderConfirmLiveData.observe(this) { data ->
            val detail = viewModel.value.orderDetailLiveData.value
            // The branch comes from the last loaded order detail; if none has arrived, the submit
            // result is dropped. pay_param is cast to String, as either an Alipay order string or
            // WeChat JSON.
            when (detail?.pay_type ?: return@observe) {
                "1" -> {
                    data.pay_param?.let {
                        // Success reports "1" to finishPay; failure shows the returned message and
                        // reports "0".
                        PayUtils.aliPay(this, it as String, {
                            toast(R.string.pay_success)
                            intent.getStringExtra(Constant.EXTRA_KEY)?.let { orderId ->
                                viewModel.value.finishPay("1", orderId)
                            }
                        }, {
                            toast(it)
                            intent.getStringExtra(Constant.EXTRA_KEY)?.let { orderId ->
                                viewModel.value.finishPay("0", orderId)
                            }
                        })
                    }
                }
                "2" -> {
                    data.pay_param?.let {
                        val entity =
                            Gson().fromJson(it as String, WXPayEntity::class.java)
                        PayUtils.wxPay(this, entity)
                    }
                }
                "3" -> {
                    // No payment is made; the app opens MainActivity and then the order list
                    // filtered to orders under audit.
                    toast(R.string.please_wait_audit)
                    Intent(this, MainActivity::class.java)
                        .single().let(::startActivity)
                    OrderListActivity.start(this, OrderListActivity.Status.AUDIT)
                }
            }
        }

        // Each non-null payment status shows its description and reports "1" or "0" to finishPay,
        // depending on paySuccess.
        viewModel.value.subscribeOrderPayStatus()
            .observe(this) {
                it ?: return@observe
                toast(it.payDesc)
                if (it.paySuccess) {
                    intent.getStringExtra(Constant.EXTRA_KEY)?.let { orderId ->
                        viewModel.value.finishPay("1", orderId)
                    }
                } else {
                    intent.getStringExtra(Constant.EXTRA_KEY)?.let { orderId ->
                        viewModel.value.finishPay("0", orderId)
                    }
                }
            }

        viewModel.value.finishPayLiveData.observe(this) {
            it ?: return@observe
            // Only a successful answer (200) leaves the screen. Any other value keeps the user here.
            if (it == 200) {
                Intent(
                    this,
                    MainActivity::class.java
                ).single().let(::startActivity)
                // Started after MainActivity, so the order list is the screen that was launched
                // last.
                OrderListActivity.start(this, OrderListActivity.Status.ALL)
            }
        }

        // After subscribing, each proxy state change reloads the proxy list.
        viewModel.value.subscribeProxyChange()
        viewModel.value.proxyStateLiveData.observe(this) {
            viewModel.value.mineAgents()
        }

        viewModel.value.mineLiveData.observe(this) {
            // A status of 0 opens AuthActivity; other values are ignored.
            if (it.authentication_status == 0) {
                AuthActivity.startActivity(this)
            }
        }
    }

}
