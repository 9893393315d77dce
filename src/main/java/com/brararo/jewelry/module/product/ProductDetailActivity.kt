/*
 * Shows one product's detail screen. It has a square image banner, price and attribute fields, and
 * a description rendered by a WebView added to a container. The Goods passed in the intent
 * supplies the id for the like, cart and detail requests. initData asks the view model for the
 * full product. The productLiveData observer then fills the banner and fields and replaces goods
 * with the loaded copy. Scroll position fades in the title bar and picks the selected tab. Error
 * code 7010 posts a ProductEvent and closes the screen.
 */
package com.brararo.jewelry.module.product

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.core.widget.NestedScrollView
import com.brararo.jewelry.config.Constant
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.TitleAdapter
import com.brararo.jewelry.bus.ProductEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.car.CartActivity
import com.brararo.jewelry.module.car.OrderSubmitActivity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.screenWidth
import com.brararo.jewelry.utils.init
import com.brararo.jewelry.utils.loadCropImage
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.ProductViewModel
import kotlinx.android.synthetic.main.activity_product_detail.*
import org.json.JSONObject
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class ProductDetailActivity : ViewModelActivity<ProductViewModel>(R.layout.activity_product_detail) {

    private var goods: Goods? = null

    override val viewModel: Lazy<ProductViewModel> = viewModels()

    companion object {
        // Puts the product into the intent extras under Constant.EXTRA_KEY, where initUI reads it
        // back as a serializable.
        fun startActivity(context: Context, goods: Goods) {
            context.startActivity(Intent(context, ProductDetailActivity::class.java).singleTop().apply {
                putExtra(Constant.EXTRA_KEY, goods)
            })
        }
    }

    private val adapterBanner = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_product_banner) {
        override fun convert(holder: BaseViewHolder, item: String) {
            // The label counts from 1, so the third of five images shows "3/5".
            holder.setText(R.id.tvNumber, "${holder.layoutPosition + 1}/${itemCount}")
                .getView<ImageView>(R.id.ivGood).loadCropImage(item)
        }
    }

    /**
     * Prices keep at least two decimals and round halves up, so 12.5 is shown as "12.50".
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
        }
    }

    private val adapterTitle = TitleAdapter()

    /**
     * The WebView is built on the application context and first touched in initWebView; onDestroy
     * releases it.
     */
    private val webView: WebView by lazy { WebView(applicationContext) }

    /**
     * Tab indices match the scroll targets in initRecyclerView: 0 is the top of the page, 1 is the
     * detail header.
     */
    private val tabList = mutableListOf("商品", "详情")

    override fun initUI() {
        // goods is null when the extra is missing. Every later use is null-checked, so the buttons
        // and loadData then do nothing.
        goods = intent?.getSerializableExtra(Constant.EXTRA_KEY) as Goods?
        refreshLayout.setOnRefreshListener { initData() }
        initRecyclerView()
        initScrollView()
        initBanner()
        initWebView()
        ivProductTop.setOnClickListener {
            scrollView.smoothScrollTo(0, 0)
        }
        tvCollect.setOnClickListener {
            goods?.id?.let { viewModel.value.like(it) }
        }
        tvCart.setOnClickListener { CartActivity.startActivity(this) }
        tvJoin.setOnClickListener {
            goods?.id?.let { viewModel.value.addShoppingCart(it) }
        }
        tvBuy.setOnClickListener {
            goods?.let { data-> OrderSubmitActivity.startActivity(this, mutableListOf(data)) }
        }
    }

    private fun initRecyclerView() {
        recyclerViewTitle.apply {
            adapterTitle.setNewInstance(tabList)
            adapterTitle.setOnItemClickListener { _, _, position ->
                val y = when (position) {
                    // Scrolls so frameHeader sits just under the title bar. For example, header
                    // top 1500 and bar height 150 give y = 1350. initScrollView uses the same
                    // threshold to select tab 1.
                    1 -> frameHeader.top - titleBar.height
                    else -> 0
                }
                scrollView.smoothScrollTo(0, y)
            }
            adapter = adapterTitle
        }
    }

    private fun initScrollView() {
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int,
                                               _: Int, _: Int ->
            recyclerViewTitle.visibility = if (scrollY <= 10) View.INVISIBLE else View.VISIBLE
            if (scrollY < frameHeader.top - titleBar.height) {
                adapterTitle.selectedPosition = 0
            } else {
                adapterTitle.selectedPosition = 1
            }
            if (scrollY <= screenWidth) {
                // Alpha grows linearly across one screen width. For example, width 1080 and
                // scrollY 540 give 127.5, which toInt truncates to 127.
                val alpha = scrollY.toFloat() / screenWidth * 255
                titleBar.setLeftIcon(R.mipmap.arrow_title_white)
                    .setBackgroundColor(Color.argb(alpha.toInt(), 255, 255, 255))
            } else {
                titleBar.setLeftIcon(R.mipmap.arrow_title_left)
                    .setBackgroundColor(Color.WHITE)
            }
            // The back-to-top button appears only after half a screen width of scroll.
            ivProductTop.visibility =
                if (scrollY <= screenWidth / 2) View.GONE else View.VISIBLE
        }
    }

    private fun initBanner() {
        viewPager.apply {
            // The banner is as tall as the screen is wide, which is the same distance over which
            // the title bar fades in.
            layoutParams.height = screenWidth
            adapter = adapterBanner
        }
    }

    override fun initData() {
        // subscribeChange runs before the first request. Pull-to-refresh also calls initData, so
        // it runs again on each refresh.
        viewModel.value.subscribeChange()
        loadData()
    }

    private fun loadData() {
        goods?.id?.let { viewModel.value.getProductDetail(it) }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.productLiveData.observe(this) {
            // Ends the pull-to-refresh indicator once the product arrives.
            refreshLayout.finishRefresh()
            adapterBanner.setNewInstance(it.images?.toMutableList())
            fillUI(it)
        }
        viewModel.value.productCodeLiveData.observe(this) {
            // 7010: the product is out of stock
            if (it != null && it == 7010) {
                toast(getString(R.string.no_stock))
                // Posts the ProductEvent before finishing, so it is sent while this screen still
                // exists.
                RxBus.post(ProductEvent())
                finish()
            }
        }
        viewModel.value.detailLiveData.observe(this) {
            // Any emission of detailLiveData refetches the product, so the fields and cart badge
            // are rebuilt from fresh data.
            loadData()
        }
    }

    private fun fillUI(it: Goods) {
        // Later clicks use the loaded copy instead of the one from the intent.
        goods = it
        tvPrice.text = it.price?.currency(format)
        cityTv.text = getString(R.string.place_of_attribution, it.city_name)
        tvNorm.text = "${it.specs}g"
        tvName.text = it.name
        tvCollect.isSelected = it.is_like
        tvCartNumber.text = it.shopping_cart.toString()
        // The badge is hidden when the cart count is zero or negative.
        tvCartNumber.visibility = if (it.shopping_cart > 0) View.VISIBLE else View.GONE
        // The detail text is passed as an escaped JS string literal to the local page
        webView.loadUrl("javascript:callJS(${JSONObject.quote(it.detail.toString())})")
    }

    private fun initWebView() {
        tvHeader.text = "商品详情"
        webView.init()
        // The WebView is added in code and fills the container.
        container.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView.loadUrl(Constant.webUrl)
    }

    /**
     * The WebView is detached from the layout and destroyed here, before the activity is torn down.
     */
    override fun onDestroy() {
        webView.stopLoading()
        container.removeAllViews()
        // Destroyed only after it has been removed from the container, and before super.onDestroy
        // runs.
        webView.destroy()
        super.onDestroy()
    }

}
