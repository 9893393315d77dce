/*
 * Lists the user's superior agents and shows an add button while fewer than three are listed.
 * getMySuperior loads the list. The result comes back on proxyListLiveData and replaces the
 * adapter contents. Any value on proxyStateLiveData reloads the list through initData. The add
 * button opens AddProxyCodeActivity.
 */
package com.brararo.jewelry.module.mine.agent

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.ProxyInfo
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.AgentViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.android.synthetic.main.activity_add_proxy.*

/**
 * 描述 我的上级代理
 */
class AddProxyActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_add_proxy) {

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    // Each row shows the superior's username on the left and rank_str on the right.
    private val mAdapter = object : BaseQuickAdapter<ProxyInfo, BaseViewHolder>(R.layout.item_agent_row) {
        override fun convert(holder: BaseViewHolder, item: ProxyInfo) {
            holder.setText(R.id.tvLeft, item.username)
                .setText(R.id.tvRight, item.rank_str)
        }
    }

    override fun initUI() {
        recyclerView.adapter = mAdapter
        tvAdd.setOnClickListener { AddProxyCodeActivity.startActivity(this) }
    }

    override fun initData() {
        viewModel.value.getMySuperior()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.subscribeProxyChange()
        viewModel.value.proxyListLiveData.observe(this) {
            // A null list is passed on as null, which BaseQuickAdapter treats as an empty list.
            // The check below then counts zero rows and shows the add button.
            mAdapter.setNewInstance(it?.toMutableList())
            // 最多三个上级
            tvAdd.visibility = if (mAdapter.data.size < 3) View.VISIBLE else View.GONE
        }
        // The emitted value itself is ignored; any state change asks for the list again.
        viewModel.value.proxyStateLiveData.observe(this) {
            initData()
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AddProxyActivity::class.java).singleTop())
        }
    }
}
