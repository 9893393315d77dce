/*
 * Shows a paginated list of orders for the status passed in its arguments, loading through
 * OrderViewModel and rendering the view model's orderList in OrderListAdapter. Pull-to-refresh and
 * initData request a restart, and the load-more module requests the next page. Each outcome comes
 * back on listStatusLiveData, and the fragment then finishes the refresh or load-more state and
 * updates the adapter. Row and button taps open order detail, refund, cancel or a confirm-receipt
 * dialog. Order-status-change events either reload the list or remove the changed order from it.
 */
package com.brararo.jewelry.module.order

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.config.Constant
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.OrderListAdapter
import com.brararo.jewelry.entity.ListStatusParams
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.popup.CommonDialog
import com.brararo.jewelry.popup.DialogListener
import com.brararo.jewelry.utils.px
import com.brararo.jewelry.utils.screenWidth
import com.brararo.jewelry.utils.single
import com.brararo.jewelry.viewmodel.OrderViewModel

class OrderListFragment : ViewModelFragment<OrderViewModel>(R.layout.fragment_order_list) {

    override val viewModel: Lazy<OrderViewModel> = viewModels()
    private var confirmDialog: CommonDialog? = null
    private val orderAdapter = OrderListAdapter()

    override fun initUI() {
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener {
                getData(true)
            }
        }
        view!!.findViewById<RecyclerView>(R.id.rvOrderList).apply {
            setPadding(0, 10.px, 0, 0)
            adapter = orderAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(ColorDrawable(Color.TRANSPARENT).apply {
                    setBounds(0, 0, context.screenWidth, 15.px)
                })
            })
            // Only views registered here send taps to the item-child listener below; a tap
            // anywhere else on the row goes to the item click listener.
            orderAdapter.addChildClickViewIds(
                R.id.tvOrderDetail,
                R.id.tvOrderRefund,
                R.id.tvOrderConfirm,
                R.id.tvOrderCancel,
                R.id.repayment_btn
            )
            orderAdapter.setOnItemClickListener { _, _, position ->
                orderAdapter.data[position].id?.let {
                    // Orders with a null id ignore the row tap.
                    OrderDetailActivity.start(requireContext(), it)
                }
            }

            //加载更多
            orderAdapter.loadMoreModule.setOnLoadMoreListener {
                getData(false)
            }

            //订单取消或者确认收货
            orderAdapter.setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    // 订单详情
                    R.id.tvOrderDetail -> {
                        orderAdapter.data[position].id?.let {
                            OrderDetailActivity.start(requireContext(), it)
                        }
                    }

                    // 申请退款
                    R.id.tvOrderRefund -> {
                        // 退货流程
                        orderAdapter.data[position].order_num?.let { orderNum ->
                            orderAdapter.data[position].id?.let { id ->
                                orderAdapter.data[position].total_amount?.let { totalAmount ->
                                    ApplyRefundActivity.start(
                                        requireContext(),
                                        orderNum,
                                        id,
                                        totalAmount
                                    )
                                }
                            }
                        }
                    }

                    // 确认收货
                    R.id.tvOrderConfirm -> {
                        // Confirm receipt needs both id and pay_offline_type; a null in either
                        // skips the dialog.
                        orderAdapter.data[position].id?.let { orderId ->
                            orderAdapter.data[position].pay_offline_type?.let { pay_offline_type ->
                                showConfirm(orderId, pay_offline_type)
                            }
                        }
                    }

                    // 订单取消
                    R.id.tvOrderCancel -> {
                        // Cancelling is sent straight to the view model with no confirmation
                        // dialog.
                        orderAdapter.data[position].id?.let { orderId ->
                            viewModel.value.orderCancel(orderId)
                        }
                    }

                    R.id.repayment_btn -> {
                        orderAdapter.data[position].id?.let {
                            OrderDetailActivity.start(requireContext(), it)
                        }
                    }
                }
            }
            // Binds the view model's current list before the first response arrives.
            orderAdapter.setNewInstance(viewModel.value.orderList)
        }
    }

    // 确认点击
    private fun showConfirm(orderId: String, pay_offline_type: String?) {
        // A new dialog is built on every tap and replaces the previous reference; when the
        // fragment has no context, confirmDialog becomes null and the calls below do nothing.
        confirmDialog = context?.let {
            CommonDialog(it, 2,
                object : DialogListener {
                    override fun submit() {
                        // Only the submit button triggers receipt; cancel just closes with no
                        // action.
                        viewModel.value.orderReceive(orderId)
                    }

                    override fun cancel() {

                    }
                })
        }?.apply {

            // A pay_offline_type of exactly "1" selects confirm_hint; any other value gets
            // confirm_receipt_hint.
            setContent(
                if (pay_offline_type == "1") {
                    getString(R.string.confirm_hint)
                } else {
                    getString(R.string.confirm_receipt_hint)
                }
            )
        }
        confirmDialog?.setConfirm(getString(R.string.confirm_receipt))
        confirmDialog?.show()
    }

    private fun createEmptyView(): View {
        // Inflated without a parent; the button opens MainActivity with EXTRA_KEY 0 and the
        // single() intent flags.
        return layoutInflater.inflate(R.layout.layout_order_empty, null).also { view ->
            view.findViewById<View>(R.id.btSkip).setOnClickListener {
                startActivity(
                    Intent(activity, MainActivity::class.java)
                        .putExtra(Constant.EXTRA_KEY, 0)
                        .single()
                )
            }
        }
    }

    override fun initData() {
        getData(true)
    }

    /**
     * isRestart is true for the first load and pull-to-refresh and false for load-more.
     */
    private fun getData(isRestart: Boolean) {
        arguments?.getString(Constant.EXTRA_KEY).run {
            // The REFUND status goes in the second argument with an empty first one, e.g. ("",
            // REFUND.type, true); every other status, including null, goes first with "" second.
            if (this == OrderListActivity.Status.REFUND.type) {
                viewModel.value.mineOrderList("", this, isRestart)
            } else {
                viewModel.value.mineOrderList(arguments?.getString(Constant.EXTRA_KEY), "", isRestart)
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.listStatusLiveData.observe(viewLifecycleOwner) { params ->
            // 请求失败
            if (params.fetchSuccess.not()) {
                // A failed restart stops the refresh spinner as unsuccessful, and a failed
                // load-more marks the footer as failed; the early return leaves the adapter data
                // unchanged.
                if (params.type == ListStatusParams.TYPE.RESTART) {
                    view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        .finishRefresh(false)
                } else if (params.type == ListStatusParams.TYPE.LOAD_MORE) {
                    orderAdapter.loadMoreModule.loadMoreFail()
                }
                return@observe
            }


            // 刷新情况
            when (params.type) {
                ListStatusParams.TYPE.RESTART -> {
                    view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        .finishRefresh()
                    // The empty view is attached only after the first successful restart, so it
                    // cannot appear before any data has loaded, and it is inflated only once.
                    if (!orderAdapter.hasEmptyView()) {
                        orderAdapter.setEmptyView(createEmptyView())
                    }
                    orderAdapter.setList(viewModel.value.orderList)
                }
                ListStatusParams.TYPE.LOAD_MORE -> {
                    // After a page is appended, only the new range is announced, starting at
                    // startPosition and spanning size rows.
                    orderAdapter.notifyItemRangeInserted(params.startPosition, params.size)
                    if (params.hasMore) {
                        orderAdapter.loadMoreModule.loadMoreComplete()
                    } else {
                        // The flag is true when the whole list is shorter than one page, e.g. 7
                        // orders with pageSize 10.
                        orderAdapter.loadMoreModule.loadMoreEnd(viewModel.value.orderList.size < Constant.pageSize)
                    }
                }
            }
        }

        //订单状态变化通知
        viewModel.value.subscribeOrderStatusChange().observe(this) { event ->
            if (arguments?.getString(Constant.EXTRA_KEY).isNullOrBlank()
                || arguments?.getString(Constant.EXTRA_KEY) == event.change2Status
            ) {
                // 不需要通知，刷新
                initData()
            } else {
                //需要通知， 在当前列表中找到这个订单，并移除
                var indexInCurrentList = -1
                // Reached when this list has a non-blank status and the event moves an order to a
                // different status; a blank status or a matching target status instead reloads
                // through initData. This is a linear search for the first order with the event's
                // orderId; -1 means the order is not in this list.
                for (index in 0 until viewModel.value.orderList.size) {
                    if (viewModel.value.orderList[index].id == event.orderId) {
                        indexInCurrentList = index
                        break
                    }
                }
                if (indexInCurrentList >= 0) {
                    // The index comes from orderList and is used as an adapter position, so the
                    // two must stay in the same order.
                    orderAdapter.removeAt(indexInCurrentList)
                }
            }
        }
    }

    companion object {
        /**
         * The status is stored under Constant.EXTRA_KEY. A null status reads back as null, which the
         * status-change check treats as blank.
         */
        fun newInstance(status: String?): OrderListFragment {
            return OrderListFragment().apply {
                arguments = bundleOf(
                    Constant.EXTRA_KEY to status
                )
            }
        }
    }
}
