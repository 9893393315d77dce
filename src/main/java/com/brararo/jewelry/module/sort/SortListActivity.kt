/*
 * Lists the goods of one sub-category, paging them in from SortViewModel. startActivity packs the
 * chosen Slave into the intent, and initUI reads it back, titles the page and wires
 * pull-to-refresh. initData then requests the first page. Refresh passes true and load-more passes
 * false to listsByCategory, and every result arrives through goodsLiveData. Its observer either
 * replaces or appends rows and then resets the load-more and refresh indicators.
 */
package com.brararo.jewelry.module.sort

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.config.Constant
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.Slave
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.product.ProductDetailActivity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.loadCropImage
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.SortViewModel
import com.brararo.jewelry.widget.TitleBar
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class SortListActivity : ViewModelActivity<SortViewModel>(R.layout.activity_sort_list) {

    /**
     * viewModels scopes this SortViewModel to this activity alone, so its paging state is separate
     * from the one the category fragments share.
     */
    override val viewModel: Lazy<SortViewModel> = viewModels()
    private var slave: Slave? = null

    /**
     * Formats prices with at least two decimals and half-up rounding, so 12.5 shows as 12.50 and
     * 3.14159 as 3.142 under NumberFormat's default maximum of three fraction digits.
     */
    internal val format by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
        }
    }
    private val mAdapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_list_sort), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: Goods) {
            val ivGood = holder.setText(R.id.tvName, item.name).setText(R.id.tvPrice, item.price?.run {
                currency(format)
            }).getView<ImageView>(R.id.ivGood)
            item.image?.let { ivGood.loadCropImage(it) }
        }
    }

    companion object {
        fun startActivity(context: Context, slave: Slave) {
            val intent = Intent(context, SortListActivity::class.java).singleTop()
            // The value is read back under the same key in initUI.
            intent.putExtra(Constant.EXTRA_KEY, slave)
            context.startActivity(intent)
        }
    }


    override fun initUI() {
        // With no extra, slave stays null, and loadData then sends no request.
        slave = intent?.getSerializableExtra(Constant.EXTRA_KEY) as Slave?
        findViewById<TitleBar>(R.id.titleBar).setTitleTextContent(slave?.name)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { loadData(true) }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mAdapter.run {
            setOnItemClickListener { _, _, position ->
                ProductDetailActivity.startActivity(this@SortListActivity, mAdapter.data[position])
            }
            loadMoreModule.setOnLoadMoreListener {
                loadData(false)
            }
        }
        recyclerView.adapter = mAdapter
        mAdapter.setEmptyView(R.layout.item_sort_empty)
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        slave?.id?.let {
            viewModel.value.listsByCategory(isRefresh, it)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.goodsLiveData.observe(this) {
            mAdapter.run {
                // Page 1 means a fresh load, so the old rows are dropped; any later page is
                // appended after them.
                if (viewModel.value.page == 1) data.clear()
                data.addAll(it)
                // Only a full page of 10 suggests more items may follow
                loadMoreModule.isEnableLoadMore = it.size == Constant.pageSize
                // loadMoreComplete ends the current load-more, so the next scroll to the end can
                // trigger another one.
                loadMoreModule.loadMoreComplete()
                notifyDataSetChanged()
                // This runs on every result, so a pull-to-refresh spinner stops once its data
                // arrives.
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
        }
    }

}
