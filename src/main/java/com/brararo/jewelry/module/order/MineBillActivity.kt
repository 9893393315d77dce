/*
 * Shows bill totals, a tab that switches between repaid history and overdue bills, and a repayment
 * sheet. Both adapters are handed the view model's historyList and overdueList. The list observer
 * only redraws and sets paging state, so rows appear because the view model writes into those same
 * lists. Repayment runs in steps: a repay tap stores payOrderId and calls billPayInfo, which opens
 * the sheet. Choosing a payment method calls billPay, and payInfoLiveData then starts Alipay or
 * WeChat. The result goes to finishPay, and finishPayLiveData reloads the screen.
 */
package com.brararo.jewelry.module.order

import android.view.View
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.ListStatusParams
import com.brararo.jewelry.entity.mine.BillHistory
import com.brararo.jewelry.entity.mine.OverdueHistory
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.PayUtils
import com.brararo.jewelry.utils.WXPayEntity
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.OrderViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_mine_bill.*

/**
 * 我的账单：统计、历史账单、逾期账单、还款
 */
class MineBillActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_mine_bill) {

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    // Decides which list is shown and which one loadData fetches. It starts on history to match
    // the selected tab.
    private var showOverdue = false
    // Holds the order id of the last repay tap, reused by billPay and by every finishPay report.
    // It stays empty until a row is tapped.
    private var payOrderId = ""

    /**
     * fields 依次为 订单id、订单号、期数、金额文字、待还金额（大于 0 时可还款）
     */
    private inner class BillAdapter<T>(val fields: (T) -> List<String?>) :
        BaseQuickAdapter<T, BaseViewHolder>(R.layout.item_bill), LoadMoreModule {
        /**
         * Column 0 of fields is the order id, and a row with a null id ignores the repay tap.
         * Load-more goes through loadData, so it fetches whichever list is currently shown.
         */
        init {
            addChildClickViewIds(R.id.tvRepay)
            setOnItemChildClickListener { _, _, position ->
                fields(data[position])[0]?.let {
                    payOrderId = it
                    viewModel.value.billPayInfo(it)
                }
            }
            loadMoreModule.setOnLoadMoreListener { loadData(false) }
        }

        override fun convert(holder: BaseViewHolder, item: T) {
            // Repay is offered only when the fifth field parses as a number above zero. "12.5"
            // shows both views, while "0", null or non-numeric text hides them. History rows pass
            // null, so they never show repay.
            val (_, orderNum, stage, amount, unpaid) = fields(item)
            val canRepay = (unpaid?.toDoubleOrNull() ?: 0.0) > 0
            holder.setText(R.id.tvOrderNo, getString(R.string.order_num_format, orderNum))
                .setText(R.id.tvStage, "第${stage ?: ""}期")
                .setText(R.id.tvAmount, amount)
                .setText(R.id.tvUnpaid, "待还：¥$unpaid")
                .setGone(R.id.tvUnpaid, !canRepay)
                .setGone(R.id.tvRepay, !canRepay)
        }
    }

    private val historyAdapter = BillAdapter<BillHistory> {
        listOf(it.orders_id, it.order_num, it.stage_num, "已还：¥${it.pay_amount ?: "0"}  ${it.pay_time ?: ""}", null)
    }
    private val overdueAdapter = BillAdapter<OverdueHistory> {
        listOf(it.orders_id, it.order_num, it.stage_num, "应还：¥${it.total_pay_amount ?: "0"}", it.unpaid_amount)
    }

    override fun initUI() {
        historyAdapter.setNewInstance(viewModel.value.historyList)
        overdueAdapter.setNewInstance(viewModel.value.overdueList)
        rvBill.adapter = historyAdapter
        tvHistory.isSelected = true
        tvHistory.setOnClickListener { switchList(false) }
        tvOverdue.setOnClickListener { switchList(true) }
        refreshLayout.setOnRefreshListener { initData() }
        tvPayCancel.setOnClickListener { payLl.visibility = View.GONE }
        tvAliPay.setOnClickListener { pay("1") }
        tvWxPay.setOnClickListener { pay("2") }
    }

    private fun switchList(overdue: Boolean) {
        // Tapping the tab that is already shown neither switches lists nor reloads.
        if (showOverdue == overdue) return
        showOverdue = overdue
        tvHistory.isSelected = !overdue
        tvOverdue.isSelected = overdue
        rvBill.adapter = if (overdue) overdueAdapter else historyAdapter
        loadData(true)
    }

    override fun initData() {
        viewModel.value.billStatistics(null)
        loadData(true)
    }

    private fun loadData(restart: Boolean) {
        if (showOverdue) {
            viewModel.value.overdueHistory(null, restart)
        } else {
            viewModel.value.billHistory(null, restart)
        }
    }

    private fun pay(payType: String) {
        // Does nothing until billPayInfo has delivered an order.
        val order = viewModel.value.billPayInfoLiveData.value?.order ?: return
        // With early settlement checked, the discounted amount is paid with flag "1"; otherwise
        // the unpaid amount is paid with "0". A null amount is sent as "0.0". For example, unpaid
        // 300.0 with the box unchecked sends "300.0" and "0".
        val amount = if (cbAdvance.isChecked) order.discount_amount else order.unpaid_amount
        viewModel.value.billPay(payOrderId, payType, (amount ?: 0.0).toString(), if (cbAdvance.isChecked) "1" else "0")
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.billStatisticsLiveData.observe(this) {
            tvTotal.text = "¥${it.total_amount ?: "0"}"
            tvPaid.text = "¥${it.paid_amount ?: "0"}"
            tvUnpaid.text = "¥${it.unpaid_amount ?: "0"}"
            tvOverdueAmount.text = "¥${it.overdue_amount ?: "0"}"
        }
        viewModel.value.listStatusLiveData.observe(this) { params ->
            val adapter = if (showOverdue) overdueAdapter else historyAdapter
            // Only a restart ends pull-to-refresh, passing along whether the fetch succeeded.
            if (params.type == ListStatusParams.TYPE.RESTART) {
                refreshLayout.finishRefresh(params.fetchSuccess)
            }
            // A failed load-more is marked as failed so it can be retried. Any failure leaves the
            // rows as they were.
            if (!params.fetchSuccess) {
                if (params.type == ListStatusParams.TYPE.LOAD_MORE) adapter.loadMoreModule.loadMoreFail()
                return@observe
            }
            adapter.notifyDataSetChanged()
            if (params.hasMore) adapter.loadMoreModule.loadMoreComplete() else adapter.loadMoreModule.loadMoreEnd()
        }
        viewModel.value.billPayInfoLiveData.observe(this) {
            payLl.visibility = View.VISIBLE
            tvPayAmount.text = "待还金额：¥${it.order?.unpaid_amount ?: 0.0}"
            cbAdvance.text = "提前结清：¥${it.order?.discount_amount ?: 0.0}"
        }
        viewModel.value.payInfoLiveData.observe(this) { bill ->
            payLl.visibility = View.GONE
            when (bill.pay_type) {
                "1" -> PayUtils.aliPay(this, bill.data as String, {
                    toast(R.string.pay_success)
                    viewModel.value.finishPay("1", payOrderId)
                }, {
                    toast(it)
                    viewModel.value.finishPay("0", payOrderId)
                })
                "2" -> PayUtils.wxPay(this, Gson().run { fromJson(toJson(bill.data), WXPayEntity::class.java) })
            }
        }
        viewModel.value.subscribeOrderPayStatus().observe(this) {
            // Null values are skipped. A non-null status is reported to finishPay as "1" or "0",
            // the same way as the Alipay callbacks.
            it ?: return@observe
            toast(it.payDesc)
            viewModel.value.finishPay(if (it.paySuccess) "1" else "0", payOrderId)
        }
        // 支付结果上报后刷新统计与列表
        viewModel.value.finishPayLiveData.observe(this) {
            // initData restarts only the list shown now; the other list restarts when its tab is
            // selected.
            initData()
        }
    }
}
