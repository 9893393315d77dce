/*
 * System message list. getMySysMsg fills the adapter, and a tap marks that message read by its id.
 * Every emission of newsInfoData triggers a full reload without checking its value, so the list
 * shows the new read state.
 */
package com.brararo.jewelry.module.mine

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.NewsAdapter
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.MineViewModel
import kotlinx.android.synthetic.main.activity_news.*

/**
 * 系统消息
 */
class NewsActivity : ViewModelActivity<MineViewModel>(R.layout.activity_news) {

    override val viewModel: Lazy<MineViewModel> = viewModels()
    private val mAdapter = NewsAdapter()

    override fun initUI() {
        recyclerView.adapter = mAdapter
        // Passes the Int id, which is 0 when the server leaves it out.
        mAdapter.setOnItemClickListener { _, _, position ->
            viewModel.value.readSysMsg(mAdapter.data[position].id)
        }
    }

    override fun initData() {
        viewModel.value.getMySysMsg()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.newsData.observe(this) {
            // A null list empties the adapter.
            mAdapter.setNewInstance(it?.toMutableList())
        }
        // 已读后刷新列表
        viewModel.value.newsInfoData.observe(this) {
            initData()
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, NewsActivity::class.java).singleTop())
        }
    }
}
