/*
 * Customer service contact list. getContact's result fills a quick adapter with name and mobile
 * rows, and tapping a row opens the phone dialer with that mobile filled in.
 */
package com.brararo.jewelry.module.mine

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.Custom
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.MineViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.android.synthetic.main.activity_call.*

/**
 * 联系客服
 */
class CallActivity : ViewModelActivity<MineViewModel>(R.layout.activity_call) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    private val mAdapter = object : BaseQuickAdapter<Custom, BaseViewHolder>(R.layout.item_call) {
        // Binds each Custom's name and mobile into item_call's two text views.
        override fun convert(holder: BaseViewHolder, item: Custom) {
            holder.setText(R.id.tvName, item.name)
                .setText(R.id.tvMobile, item.mobile)
        }
    }

    override fun initUI() {
        recyclerView.adapter = mAdapter
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        mAdapter.setOnItemClickListener { _, _, position ->
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${mAdapter.data[position].mobile}")))
        }
    }

    override fun initData() {
        viewModel.value.getContact()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.contactLiveData.observe(this) {
            // setNewInstance replaces the whole list, and a null list leaves it empty.
            mAdapter.setNewInstance(it?.toMutableList())
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, CallActivity::class.java).singleTop())
        }
    }
}
