/*
 * Runs the home screen, which shows a banner carousel, three category tabs and a paged product
 * list, all scoped to a city. initUI wires the views and asks for the city list, and initViewModel
 * subscribes to the ViewModel's LiveData. When the city list arrives, the fragment reconciles the
 * stored city with the server-selected one and then triggers the first banner and list loads.
 * Pull-to-refresh, tab selection, load-more and product or city events all go through loadData,
 * which passes the chosen city id to getIndex. Changing city runs from the dialog to changeCity to
 * changeCityLiveData, which either opens the invite-code screen or stores the returned user, token
 * and city.
 */
package com.brararo.jewelry.module.home

import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.config.HOME
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fungo.banner.BannerView
import com.fungo.banner.holder.BannerHolderCreator
import com.google.android.material.tabs.TabLayout
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.holder.BannerHolder
import com.brararo.jewelry.app.Application
import com.brararo.jewelry.bus.CityChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.entity.CityData
import com.brararo.jewelry.entity.CityList
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.home.Banner
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.module.login.InviteCodeActivity
import com.brararo.jewelry.module.product.ProductDetailActivity
import com.brararo.jewelry.popup.CommonDialog
import com.brararo.jewelry.popup.DialogListener
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.getCityData
import com.brararo.jewelry.utils.getToken
import com.brararo.jewelry.utils.loadCropImage
import com.brararo.jewelry.utils.setCityData
import com.brararo.jewelry.utils.setToken
import com.brararo.jewelry.utils.setUserInfo
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.HomeViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_home.*
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class HomeFragment : ViewModelFragment<HomeViewModel>(R.layout.fragment_home) {
    private val tabs = arrayOf(R.string.home_selection, R.string.necklace_ring, R.string.jade_bracelet)
    private var bannerView: BannerView<Banner>? = null
    /**
     * Refreshing reloads the banner and page 1 of the current tab. The city label click does
     * nothing until the city list has arrived, because it needs cityListLiveData to be non-null.
     */
    override fun initUI() {
        refreshLayout.setOnRefreshListener {
            initData()
            loadData(true, topTabLayout.selectedTabPosition)
        }
        initBanner()
        initTab()
        initRecyclerView()
        viewModel.value.getCityList()
        cityTv.setOnClickListener {
            viewModel.value.cityListLiveData.value?.let { cityList -> CityActivity.startActivity(requireContext(), cityList.toMutableList()) }
        }
        tvSearch.setOnClickListener { startActivity(Intent(context, SearchActivity::class.java).singleTop()) }
    }

    private fun initBanner() {
        // Looked up through view, so it stays null if the view does not exist yet; every later use
        // is null-safe.
        bannerView = view?.findViewById(R.id.banner)
        bannerView?.setIndicatorRes(
            R.drawable.indicator_banner_selected,
            R.drawable.indicator_banner_unselected
        )
    }

    private fun initTab() {
        topTabLayout.apply {
            tabs.forEach {
                this.addTab(this.newTab().setText(it))
            }
            // The listener is attached after the tabs are added, so selecting the first tab
            // automatically does not trigger it. The first list load comes from the
            // cityListLiveData observer instead.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Bold custom view shown only on the selected tab
                private var text: TextView? = null
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                // Removing the custom view puts the tab back to its default, non-bold text.
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.customView = null
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // One TextView is created lazily and moved to whichever tab is selected.
                    if (text == null) {
                        text = TextView(this@apply.context).apply {
                            this.textSize = 13f
                            this.setTextColor(
                                ContextCompat.getColor(
                                    this.context,
                                    R.color.color_8D1212
                                )
                            )
                            gravity = Gravity.CENTER
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            paint.isFakeBoldText = true
                        }

                    }
                    text?.text = tab?.text
                    tab?.customView = text
                    tab?.let {
                        // The tab position is passed to getIndex as it is: 0, 1 or 2, in the order
                        // of tabs. Each selection reloads from page 1.
                        loadData(true, it.position)
                    }
                }
            })
        }
    }

    /**
     * Used by currency to render prices. Gives grouped digits with at least two decimals, so
     * 1234.5 becomes "1,234.50".
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            this.roundingMode = RoundingMode.HALF_UP
            this.minimumFractionDigits = 2
        }
    }

    private fun initRecyclerView() {
        recyclerView.apply {
            this.adapter = mAdapter
            mAdapter.setFooterView(layoutInflater.inflate(R.layout.layout_footer, null, false))
            // Load-more asks for the next page (refresh = false) of the currently selected tab.
            mAdapter.loadMoreModule.setOnLoadMoreListener {
                loadData(false, topTabLayout.selectedTabPosition)
            }
            mAdapter.setOnItemClickListener { _, _, position ->
                ProductDetailActivity.startActivity(
                    requireContext(),
                    mAdapter.data[position]
                )
            }
        }
    }

    /**
     * Product grid with paging support. Rows are filled from Goods, and the image is loaded only
     * when one is present.
     */
    private val mAdapter =
        object :
            BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_list_sort), LoadMoreModule {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                val ivGood = holder.setText(R.id.tv_title, item.name)
                    .setText(R.id.tv_salePrice, item.price?.currency(format))
                    .getView<ImageView>(R.id.ivGood)
                item.image?.let { ivGood.loadCropImage(it) }
            }
        }


    /**
     * On confirm, this requests a switch to the given city id, and the result arrives on
     * changeCityLiveData. Cancel does nothing.
     */
    private fun showChangeCityDialog(cityListData: CityList) {
        changeCityDialog = CommonDialog(requireContext(), 2, object : DialogListener {
            override fun submit() {
                viewModel.value.changeCity(cityListData.id)
            }

            override fun cancel() {

            }
        })
        changeCityDialog?.setTitle(getString(R.string.tips))
        changeCityDialog?.setContent(getString(R.string.change_city_hint, cityListData.city_name))
        changeCityDialog?.setConfirm(getString(R.string.change))
        changeCityDialog?.show()
    }

    private var changeCityDialog: CommonDialog? = null

    /**
     * The popup cannot be dismissed by tapping outside it or by animation. Both buttons only
     * dismiss it.
     */
    private val changeCityPopup: QuickPopup by lazy {
        QuickPopupBuilder.with(this)
            .contentView(R.layout.popup_change_city)
            .config(
                QuickPopupConfig()
                    .backpressEnable(true)
                    .outSideDismiss(false)
                    .withShowAnimation(null)
                    .withDismissAnimation(null)
                    .withClick(R.id.tvChangeCityCancel) { changeCityPopup.dismiss() }
                    .withClick(R.id.tvChangeCityConfirm) { changeCityPopup.dismiss() }
            )
            .build()
    }

    /**
     * Only the banner is loaded here. List pages are requested separately through loadData.
     */
    override fun initData() {
        viewModel.value.getIndexBanner()
    }

    /**
     * Uses the stored city's id, or 1 when no city is stored. If a stored city has a null id, no
     * request is made.
     */
    fun loadData(refresh: Boolean, position: Int) {
        if (requireContext().getCityData() == null) {
            // No city chosen yet: fall back to city id 1
            viewModel.value.getIndex(refresh, position, 1)
        } else {
            requireContext().getCityData()?.id?.let {
                viewModel.value.getIndex(refresh, position, it)
            }
        }
    }

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    override fun initViewModel() {
        viewModel.value.run {
            bannerLiveData.observe(this@HomeFragment) {
                bannerView?.setPages(it, object : BannerHolderCreator<Banner, BannerHolder> {
                    override fun onCreateBannerHolder(): BannerHolder {
                        return BannerHolder(requireContext())
                    }
                })
            }
            cityListLiveData.observe(this@HomeFragment) {
                // If a city is stored, each server-selected city (is_select "1") whose domain
                // differs from the stored one opens a change-city dialog. For example, with stored
                // domain a and selected domain b, the dialog appears.
                if (Application.instance.getCityData() != null) {
                    it.filter { city -> city.is_select == "1" }.forEach {
                        if (it.domain != Application.instance.getCityData()?.domain) {
                            showChangeCityDialog(it)
                        }
                    }
                    cityTv.text = Application.instance.getCityData()?.city_name
                }else if (!requireContext().getToken().isNullOrEmpty()){
                    it.filter { city -> city.is_select=="1" }.forEach { city->
                        Application.instance.setCityData(CityData(city.id,city.city_name,city.domain))
                        cityTv.text=city.city_name
                    }
                }
                // Whatever branch ran above, the banner and page 1 of the current tab are loaded.
                initData()
                loadData(true, topTabLayout.selectedTabPosition)
            }
            listLiveData.observe(this@HomeFragment) {
                mAdapter.run {
                    // Page 1 replaces the list and later pages are appended.
                    if (page == 1) {
                        data.clear()
                    }
                    data.addAll(it)
                    // A full page of 10 means more items may follow
                    loadMoreModule.isEnableLoadMore = it.size == Constant.pageSize
                    loadMoreModule.loadMoreComplete()
                    notifyDataSetChanged()
                }
                // The refresh spinner is finished whether the page was a refresh or a load-more.
                refreshLayout.finishRefresh()
            }
            subscribeCityChange().observe(this@HomeFragment) {
               // The label is read again from the stored city, then the banner and first page are
               // reloaded for it.
               cityTv.text= Application.instance.getCityData()?.city_name
                initData()
                loadData(true, topTabLayout.selectedTabPosition)
            }
            subscribeProduct().observe(this@HomeFragment) {
                // A product event reloads page 1 of the current tab. The banner is left as it is.
                loadData(true, topTabLayout.selectedTabPosition)
            }
            changeCityLiveData.observe(this@HomeFragment) { userInfo ->
                if (userInfo.first_login_invite.isNullOrBlank()) {
                    viewModel.value.cityListLiveData.value?.filter {
                        it.is_select == "1"
                    }?.forEach {
                        InviteCodeActivity.startActivity(
                            requireContext(),
                            it.id.toString(),
                            HOME
                        )
                    }
                } else {
                    requireContext().setUserInfo(userInfo)
                    requireContext().setToken(userInfo.token)
                    RxBus.post(CityChangeEvent())
                    viewModel.value.cityListLiveData.value?.filter {
                        it.is_select == "1"
                    }?.forEach {
                        requireContext().setCityData(
                            CityData(
                                it.id,
                                it.city_name,
                                it.domain
                            )
                        )
                    }
                }
            }
            // After the invite code is handled from home, the city change is requested again for
            // each selected city, so the flow passes through changeCityLiveData once more.
            subscribeHomeInviteCode().observe(this@HomeFragment){
                viewModel.value.cityListLiveData.value?.filter {
                    it.is_select == "1"
                }?.forEach {
                    viewModel.value.changeCity(it.id)
                }
            }
        }
    }
}
