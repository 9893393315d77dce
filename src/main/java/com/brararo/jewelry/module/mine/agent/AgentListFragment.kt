/*
 * Agent centre screen with a header and three lists. The header shows nickname, level, invite code
 * and withdrawable money. The lists show sub agents, sub users' orders for the current month and
 * monthly sales for the current year. initData sends four separate view-model requests, and each
 * result arrives on its own LiveData that fills one view or adapter. Only the order list is paged:
 * the first page is requested with true and later pages with false. Its observer reads the view
 * model's page counter to choose between replacing and appending rows.
 */
package com.brararo.jewelry.module.mine.agent

import androidx.fragment.app.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.mine.Achievement
import com.brararo.jewelry.entity.mine.AgentInfo
import com.brararo.jewelry.entity.mine.SubAgent
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.viewmodel.AgentViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.android.synthetic.main.fragment_agent_list.*
import java.util.Calendar

/**
 * 描述 代理中：代理信息、下级代理、本月订单、年度业绩
 */
class AgentListFragment : ViewModelFragment<AgentViewModel>(R.layout.fragment_agent_list) {

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    /**
     * Both values are taken once when the fragment is created. Calendar.MONTH counts from 0, so
     * adding 1 gives 1 to 12; for example, March becomes "3". Both values stay fixed while this
     * fragment lives.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR).toString()
    private val month = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()

    private val subAdapter = object : BaseQuickAdapter<SubAgent, BaseViewHolder>(R.layout.item_agent_row) {
        override fun convert(holder: BaseViewHolder, item: SubAgent) {
            holder.setText(R.id.tvLeft, "${item.nickname ?: ""}  ${item.level_text ?: ""}")
                .setText(R.id.tvRight, "本月业绩：${item.this_month_performance ?: "0"}")
        }
    }

    private val orderAdapter = object : BaseQuickAdapter<AgentInfo, BaseViewHolder>(R.layout.item_agent_row), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: AgentInfo) {
            holder.setText(R.id.tvLeft, "${item.nickname ?: ""}  ${item.order_num ?: ""}")
                .setText(R.id.tvRight, "¥${item.total_amount ?: "0"}")
        }
    }

    private val salesAdapter = object : BaseQuickAdapter<Achievement, BaseViewHolder>(R.layout.item_agent_row) {
        override fun convert(holder: BaseViewHolder, item: Achievement) {
            holder.setText(R.id.tvLeft, "${item.month ?: ""}月")
                .setText(R.id.tvRight, "¥${item.total_amount ?: "0"}")
        }
    }

    override fun initUI() {
        rvSub.adapter = subAdapter
        rvOrders.adapter = orderAdapter
        rvSales.adapter = salesAdapter
        // Asks for the next page of the same month's orders; false requests a continuation rather
        // than a restart.
        orderAdapter.loadMoreModule.setOnLoadMoreListener {
            viewModel.value.getSubUserOrders(false, year, month)
        }
        tvWithdraw.setOnClickListener { WithdrawActivity.startActivity(requireContext()) }
    }

    override fun initData() {
        viewModel.value.getAgentCenter()
        viewModel.value.mySubAgent()
        viewModel.value.getSubUserOrders(true, year, month)
        viewModel.value.totalSalesStatistics(year)
    }

    override fun initViewModel() {
        super.initViewModel()
        // Bound to viewLifecycleOwner, so updates stop once the fragment's view is destroyed and
        // the synthetic view references are no longer touched.
        viewModel.value.centerLiveData.observe(viewLifecycleOwner) {
            tvNickname.text = "${it.nickname ?: ""}  ${it.level_text ?: ""}"
            tvInviteCode.text = "邀请码：${it.invite_code ?: ""}"
            tvMoney.text = "可提现：¥${it.money ?: "0"}"
        }
        viewModel.value.subListLiveData.observe(viewLifecycleOwner) {
            subAdapter.setNewInstance(it?.toMutableList())
        }
        viewModel.value.centerListLiveData.observe(viewLifecycleOwner) {
            // page 在回调之后才加一，这里为 1 即第一页
            if (viewModel.value.page == 1) orderAdapter.setNewInstance(it.toMutableList()) else orderAdapter.addData(it)
            // A page with fewer rows than Constant.pageSize, including an empty page, counts as
            // the last one and stops further load-more. A full page re-arms load-more.
            if (it.size < Constant.pageSize) orderAdapter.loadMoreModule.loadMoreEnd() else orderAdapter.loadMoreModule.loadMoreComplete()
        }
        viewModel.value.achievementLiveData.observe(viewLifecycleOwner) {
            salesAdapter.setNewInstance(it?.toMutableList())
        }
    }
}
