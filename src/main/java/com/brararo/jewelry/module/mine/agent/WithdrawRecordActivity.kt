/*
 * Paged list of withdrawal records with pull-to-refresh and load-more. The first load and each
 * refresh call withdrawalList(true) to start over. Scrolling to the end calls
 * withdrawalList(false) for the next page. Each page that arrives either replaces or extends the
 * adapter, depending on the view model's page counter. The observer also sets the load-more state
 * and stops the refresh indicator.
 */
package com.brararo.jewelry.module.mine.agent

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.mine.WithdrawRecord
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.AgentViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.android.synthetic.main.activity_withdraw_record.*

/**
 * 提现记录
 */
class WithdrawRecordActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_withdraw_record) {

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    // Each row shows creation time and status text on the left and the amount on the right, with
    // "0" when money is null.
    private val mAdapter = object : BaseQuickAdapter<WithdrawRecord, BaseViewHolder>(R.layout.item_agent_row), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: WithdrawRecord) {
            holder.setText(R.id.tvLeft, "${item.create_time ?: ""}  ${item.status_text ?: ""}")
                .setText(R.id.tvRight, "¥${item.money ?: "0"}")
        }
    }

    override fun initUI() {
        recyclerView.adapter = mAdapter
        mAdapter.loadMoreModule.setOnLoadMoreListener { viewModel.value.withdrawalList(false) }
        // Pull-to-refresh runs the same restart as the first load.
        refreshLayout.setOnRefreshListener { initData() }
    }

    override fun initData() {
        viewModel.value.withdrawalList(true)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.withdrawRecordLiveData.observe(this) {
            // page 在回调之后才加一，这里为 1 即第一页
            if (viewModel.value.page == 1) mAdapter.setNewInstance(it.toMutableList()) else mAdapter.addData(it)
            // Fewer rows than Constant.pageSize means there are no more pages, so load-more is
            // switched off until the next restart.
            if (it.size < Constant.pageSize) mAdapter.loadMoreModule.loadMoreEnd() else mAdapter.loadMoreModule.loadMoreComplete()
            refreshLayout.finishRefresh()
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, WithdrawRecordActivity::class.java).singleTop())
        }
    }
}
