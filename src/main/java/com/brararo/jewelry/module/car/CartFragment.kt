/*
 * Shows the shopping cart as a paged, refreshable list where items can be selected, checked out or
 * deleted, with a running price total. Pages from CartViewModel.listLiveData are added to
 * mutableList, which is also the adapter's data. Selection lives on each Goods.selected. The
 * totals are rebuilt from zero whenever a selection changes and cleared when page one arrives. A
 * delete result or a city change reloads from page one.
 */
package com.brararo.jewelry.module.car

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.CartViewModel
import com.brararo.jewelry.viewmodel.HomeViewModel
import kotlinx.android.synthetic.main.fragment_cart.*
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

//购物车
class CartFragment : ViewModelFragment<CartViewModel>(R.layout.fragment_cart) {

    companion object {

        /**
         * The type is stored under EXTRA_KEY. initUI shows the title bar's left button only when
         * it equals "1"; any other value, or no arguments at all, hides it.
         */
        fun newInstance(type: String): CartFragment {
            val bundle = Bundle()
            bundle.putString(Constant.EXTRA_KEY, type)
            val fragment = CartFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    private var isEdit = false
    /**
     * The adapter gets this fragment so it can read format when binding prices.
     */
    private val mAdapter: CartAdapter = CartAdapter(this)

    /**
     * Created lazily on first use by either the adapter or fillBottomUI. It uses at least two
     * fraction digits with HALF_UP, so 1.5 renders as "1.50".
     */
    internal val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
        }
    }

    override fun initUI() {
        if (arguments?.getString(Constant.EXTRA_KEY) == "1") {
            titleBar.showLeft(true)
        } else {
            titleBar.showLeft(false)
        }
        titleBar.setRightClickListener {
            isEdit = !isEdit
            setViewEdit(isEdit)
        }
        refreshLayout.setOnRefreshListener { loadData(true) }
        initRecyclerView()
        tvAll.setOnClickListener {
            it.isSelected = !it.isSelected
            // Both totals restart at zero before the loop, so items selected earlier are not
            // counted twice. With goods priced 100 and 50, selecting all gives priceTotal 150, and
            // deselecting all leaves it at 0.
            weekTotal = 0F
            priceTotal = 0F
            mutableList.forEach { goods ->
                goods.selected = it.isSelected
                if (goods.selected) {
                    weekTotal += (goods.amount_stage?.toFloat() ?: 0F)
                    priceTotal += (goods.price?.toFloat() ?: 0F)
                }
            }
            mAdapter.notifyDataSetChanged()
            fillBottomUI()
        }
        tvBill.setOnClickListener {
            // Collects the selected goods in list order. An empty selection shows a toast and
            // opens nothing.
            val orderList = arrayListOf<Goods>()
            mutableList.forEach { goods ->
                if (goods.selected) {
                    orderList.add(goods)
                }
            }
            if (orderList.size == 0) {
                toast("请选择商品")
                return@setOnClickListener
            }
            OrderSubmitActivity.startActivity(requireContext(), orderList)
        }
        tvDelete.setOnClickListener {
            // Each selected id is followed by a comma, so ids 5 and 8 give "5,8,". An empty string
            // means nothing was selected.
            val deleteString = StringBuffer()
            mutableList.forEach { goods ->
                if (goods.selected) {
                    deleteString.append(goods.id)
                    deleteString.append(",")
                }
            }
            val delete = deleteString.toString()
            if (delete.isEmpty()) {
                toast("请选择商品")
                return@setOnClickListener
            }
            // The trailing comma is cut off, turning "5,8," into "5,8". The outcome comes back
            // through changeLiveData.
            viewModel.value.delShoppingCart(delete.substring(0, delete.length - 1))
        }
    }

    /**
     * Sums over the selected goods. Only priceTotal is written to the screen, by fillBottomUI.
     */
    internal var priceTotal = 0F
    internal var weekTotal = 0F

    private fun fillBottomUI() {
        tvTotal.text = priceTotal.toString().currency(format)
    }

    /**
     * tvBill becomes INVISIBLE rather than GONE, so it keeps its layout space while tvDelete takes
     * over.
     */
    private fun setViewEdit(setEdit: Boolean) {
        if (setEdit) {
            tvBill.visibility = View.INVISIBLE
            tvDelete.visibility = View.VISIBLE
            frameWeek.visibility = View.GONE
            tvTotal.visibility = View.GONE
            titleBar.setRightTextContent(getString(R.string.tv_done))
        } else {
            tvBill.visibility = View.VISIBLE
            tvDelete.visibility = View.GONE
            frameWeek.visibility = View.VISIBLE
            tvTotal.visibility = View.VISIBLE
            titleBar.setRightTextContent(getString(R.string.edit))
        }
    }

    val mutableList = mutableListOf<Goods>()

    override val viewModel: Lazy<CartViewModel> = viewModels<CartViewModel>()
    private val homeViewModel by viewModels<HomeViewModel>()

    private fun initRecyclerView() {
        recyclerView.adapter = mAdapter.apply {
            // The adapter is given mutableList itself, which the observer and click handlers then
            // edit directly before notifying.
            setNewInstance(mutableList)
            addChildClickViewIds(R.id.ivState)
            setOnItemChildClickListener { adapter, view, position ->
                view.isSelected = !view.isSelected
                val goods = adapter.data[position] as Goods
                goods.selected = view.isSelected
                var allSelect = true
                weekTotal = 0F
                priceTotal = 0F
                mutableList.forEach {
                    if (!it.selected) {
                        allSelect = false
                    }
                    if (it.selected) {
                        weekTotal += (it.amount_stage?.toFloat() ?: 0F)
                        priceTotal += (it.price?.toFloat() ?: 0F)
                    }
                }
                tvAll.isSelected = allSelect
                fillBottomUI()
            }
            loadMoreModule.setOnLoadMoreListener { loadData(false) }
            setEmptyView(createEmptyView())
        }
    }

    private fun createEmptyView(): View {
        // The view is inflated with no parent. If the host activity is not a MainActivity, the
        // button does nothing.
        val emptyView = layoutInflater.inflate(
            R.layout.item_cart_empty,
            null
        )
        emptyView.findViewById<View>(R.id.btSkip).setOnClickListener {
            (requireActivity() as? MainActivity)?.jumpIndex(0)
        }
        return emptyView
    }

    override fun initData() {
        // The change subscription is started before the first refresh is requested.
        viewModel.value.subscribeChange()
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.getShoppingCartList(refresh)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.listLiveData.observe(this) {
            mAdapter.apply {
                // Page 1 replaces the list and zeroes the totals, while later pages append. The
                // select-all mark is cleared on every delivered page.
                if (viewModel.value.page == 1) {
                    mutableList.clear()
                    weekTotal = 0F
                    priceTotal = 0F
                    fillBottomUI()
                }
                tvAll.isSelected = false
                mutableList.addAll(it)
                // Load-more stays on only after a full page. With pageSize 10, a page of 7 items
                // turns it off.
                loadMoreModule.isEnableLoadMore = it.size == Constant.pageSize
                loadMoreModule.loadMoreComplete()
                notifyDataSetChanged()
                refreshLayout.finishRefresh()
                if (mutableList.size > 0) {
                    frameBottom.visibility = View.VISIBLE
                } else {
                    frameBottom.visibility = View.GONE
                }
            }
        }
        viewModel.value.changeLiveData.observe(this) {
            // Only the value 3 shows the delete toast, but every change reloads from page one.
            if (it as? Int == 3) {
                toast("删除成功")
            }
            loadData(true)
        }
        homeViewModel.subscribeCityChange().observe(this) {
            loadData(true)
        }
    }

}
