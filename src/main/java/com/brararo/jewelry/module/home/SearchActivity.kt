/*
 * Searches goods by keyword and shows the results page by page. search() stores the trimmed text
 * in content and asks HomeViewModel for the first page, and the load-more listener asks for the
 * next page with the same content. The listLiveData observer replaces or appends rows depending on
 * the view model's page. Tapping a row opens ProductDetailActivity.
 */
package com.brararo.jewelry.module.home

import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.activity.viewModels
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.product.ProductDetailActivity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.loadCropImage
import com.brararo.jewelry.viewmodel.HomeViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_search.*

const val SIZE = 10

/**
 * 搜索商品
 */
class SearchActivity : ViewModelActivity<HomeViewModel>(R.layout.activity_search) {

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    /** 最近一次搜索的内容，加载更多时沿用 */
    private var content = ""

    /**
     * Formatter handed to currency for prices, using Chinese locale grouping, half-up rounding and
     * at least two decimals, so 1234.5 formats as 1,234.50.
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
        }
    }

    private val mAdapter =
        object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_list_sort), LoadMoreModule {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                val ivGood = holder.setText(R.id.tv_title, item.name)
                    .setText(R.id.tv_salePrice, item.price?.currency(format))
                    .getView<ImageView>(R.id.ivGood)
                item.image?.let { ivGood.loadCropImage(it) }
            }
        }

    override fun initUI() {
        tvSearch.setOnClickListener { search() }
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // The listener returns true only for the search action, so other editor actions keep
            // their default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        mAdapter.loadMoreModule.setOnLoadMoreListener { viewModel.value.search(false, content) }
        mAdapter.setOnItemClickListener { _, _, position ->
            ProductDetailActivity.startActivity(this, mAdapter.data[position])
        }
        recyclerView.adapter = mAdapter
    }

    private fun search() {
        content = etSearch.text.toString().trim()
        // Blank input sends no request and leaves the current list as it is.
        if (content.isNotEmpty()) viewModel.value.search(true, content)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.listLiveData.observe(this) {
            mAdapter.run {
                // 第 1 页替换列表，之后的页追加
                if (viewModel.value.page == 1) data.clear()
                data.addAll(it)
                // Further pages are requested only after a full page: 10 results keep load more
                // on, while 7 turn it off.
                loadMoreModule.isEnableLoadMore = it.size == SIZE
                loadMoreModule.loadMoreComplete()
                notifyDataSetChanged()
            }
        }
    }
}
