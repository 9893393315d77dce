/*
 * Favourites list with an edit mode. Outside edit mode, a tap opens the product. In edit mode, a
 * tap toggles that item's isSelect, and Delete sends the selected ids as one comma-joined string
 * to multiUnlike. A successful unlike reloads the list, and each new list resets edit mode, so the
 * screen always returns unselected.
 */
package com.brararo.jewelry.module.mine

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.CollectionAdapter
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.product.ProductDetailActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.MineViewModel
import kotlinx.android.synthetic.main.activity_collection.*

/**
 * 我的收藏
 */
class CollectionActivity : ViewModelActivity<MineViewModel>(R.layout.activity_collection) {

    override val viewModel: Lazy<MineViewModel> = viewModels()
    private val mAdapter = CollectionAdapter()
    // Screen-level flag that setEdit copies into every item's isEdit for the adapter.
    private var isEdit = false

    override fun initUI() {
        recyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener { _, _, position ->
            val goods = mAdapter.data[position]
            if (isEdit) {
                goods.isSelect = !goods.isSelect
                // Only this row redraws to show its new selection.
                mAdapter.notifyItemChanged(position)
            } else {
                ProductDetailActivity.startActivity(this, goods)
            }
        }
        titleBar.setRightClickListener { setEdit(!isEdit) }
        tvDelete.setOnClickListener {
            // Selected ids "3" and "8" give "3,8", and a null id adds an empty piece.
            val ids = mAdapter.data.filter { it.isSelect }.joinToString(",") { it.id ?: "" }
            // With nothing selected the string is empty, so no request is sent and a prompt is
            // shown.
            if (ids.isEmpty()) {
                toast("请选择商品")
                return@setOnClickListener
            }
            viewModel.value.multiUnlike(ids)
        }
    }

    // Swaps the title button text and the Delete visibility, and clears every selection both when
    // entering and when leaving edit mode.
    private fun setEdit(edit: Boolean) {
        isEdit = edit
        titleBar.setRightTextContent(getString(if (edit) R.string.tv_done else R.string.edit))
        tvDelete.visibility = if (edit) View.VISIBLE else View.GONE
        mAdapter.data.forEach {
            it.isEdit = edit
            it.isSelect = false
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun initData() {
        viewModel.value.getMyLikeList()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.myLikeListData.observe(this) {
            mAdapter.setNewInstance(it?.toMutableList())
            // A reloaded list always starts outside edit mode with nothing selected.
            setEdit(false)
        }
        // 取消收藏成功后重新加载
        viewModel.value.editInfoData.observe(this) {
            if (it) initData()
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, CollectionActivity::class.java).singleTop())
        }
    }
}
