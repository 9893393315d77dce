/*
 * Shows an order screen for goods passed in through the launching intent, lets the user pick a
 * delivery address and a pay type, and submits the order. Building the goods list's footer sums
 * the total, keeps the remark field, and fills a comma-joined id buffer that submit reads later.
 * Address and pay-type data arrive through view model live data observed in initViewModel and are
 * rendered by fillUI and payAdapter. An order result opens the confirmation screen only when it
 * carries both an order id and an offline pay type.
 */
package com.brararo.jewelry.module.car

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.brararo.jewelry.config.Constant
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.bus.AddressChangeEvent
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.PayTypeData
import com.brararo.jewelry.entity.mine.Address
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.mine.address.AddressActivity
import com.brararo.jewelry.module.order.OrderConfirmActivity
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.getDividerDecoration
import com.brararo.jewelry.utils.loadCropImage
import com.brararo.jewelry.utils.loadRoundImage
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.AddressViewModel
import com.brararo.jewelry.viewmodel.ProductViewModel
import kotlinx.android.synthetic.main.activity_order_submit.*
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class OrderSubmitActivity :
    ViewModelActivity<ProductViewModel>(R.layout.activity_order_submit) {
    /**
     * Exposed as a Lazy, so the rest of the class reads it through viewModel.value.
     */
    override val viewModel: Lazy<ProductViewModel> = viewModels()
    private val addressViewModel by viewModels<AddressViewModel>()

    /**
     * Null when the extra is missing or is not an Array<Goods>; then the list stays empty and no
     * ids are collected.
     */
    private var array: Array<Goods>? = null
    private var mutableList: MutableList<Goods>? = null

    private val mAdapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_order_submit) {
        override fun convert(holder: BaseViewHolder, item: Goods) {
            holder.setText(R.id.tvName, item.name)
                .setText(R.id.tvPrice, item.price?.run { currency(format) })
                .setText(R.id.tvSpec, "规格：${item.specs}g")
                .getView<ImageView>(R.id.ivGood).run {
                    item.image?.let { loadRoundImage(it, 10) }
                }

        }
    }

    private val payAdapter = object : BaseQuickAdapter<PayTypeData, BaseViewHolder>(R.layout.item_order_submit_pay) {

        // Starts at 0, so the first loaded pay type is preselected; the setter redraws the whole
        // list only on a real change, which updates both the old and the new selected row.
        var selectedPosition = 0
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun convert(holder: BaseViewHolder, item: PayTypeData) {
            holder.setText(R.id.payTypeTv, item.name)
                .setVisible(R.id.selectIv, selectedPosition == holder.adapterPosition)
                .getView<ImageView>(R.id.payTypeIv).run {
                    item.img?.let { loadCropImage(it) }
                }
        }


    }

    /**
     * Number format with grouping, half-up rounding and at least two decimals, for example 1234.5
     * gives "1,234.50".
     */
    private val format by lazy {
        val format = NumberFormat.getNumberInstance(Locale.CHINA)
        format.roundingMode = RoundingMode.HALF_UP
        format.minimumFractionDigits = 2
        format
    }

    override fun initUI() {
        array = intent?.getSerializableExtra(Constant.EXTRA_KEY) as? Array<Goods>
        mutableList = array?.toMutableList()
        initRecyclerView()
        frameAddress.setOnClickListener {
            // Sends the current address id, or "-1" when none is chosen yet.
            AddressActivity.startActivity(this, address?.id ?: "-1")
        }
        tvBuy.setOnClickListener {
            submit()
        }

    }

    private fun initRecyclerView() {
        /*订单列表*/
        recyclerView.apply {
            // The list is set before the footer is built because getFooterView reads mutableList
            // to compute the total and the id buffer.
            mAdapter.setNewInstance(mutableList)
            mAdapter.setFooterView(getFooterView())
            adapter = mAdapter
        }
        /*付款方式*/
        rvPayType.apply {
            adapter = payAdapter
            addItemDecoration(getDividerDecoration(R.color.app_line, 0.5f, 0, 0))
            payAdapter.setOnItemClickListener { _, _, position ->
                payAdapter.selectedPosition = position
            }
        }
    }

    /**
     * Holds every goods id followed by a comma, for example ids 5 and 8 give "5,8,"; submit drops
     * the last character before sending.
     */
    private val goodsIdBuffer = StringBuffer()
    /**
     * Stays null until getFooterView has run.
     */
    private var etRemark: EditText? = null
    private fun getFooterView(): View {
        val footerView = layoutInflater.inflate(R.layout.item_order_submit_footer, null, false)
        var totalPrice = BigDecimal.ZERO
        mutableList?.let {
            // Cleared first so that building the footer again does not append the ids twice.
            goodsIdBuffer.delete(0, goodsIdBuffer.length)
            for (good in it) {
                // Prices are summed as exact decimals, and a goods item with no price counts as 0.
                totalPrice += (good.price?.toBigDecimal() ?: BigDecimal.ZERO)
                goodsIdBuffer.append(good.id).append(",")

            }

        }
        footerView.findViewById<TextView>(R.id.tvOrderTotal).run {
            // For example prices "10.5" and "2" give a total of 12.5, which is formatted before
            // going into the price string.
            text = getString(R.string.price_format, totalPrice.toString().currency(format))
        }
        etRemark = footerView.findViewById(R.id.etRemark)
        return footerView
    }

    private var address: Address? = null
    private fun fillUI() {
        // A null or empty id counts as no address, so the details are hidden and the hint is shown
        // instead.
        if (address?.id.isNullOrEmpty()) {
            addressGroup.visibility = View.GONE
            addressBottomIv.visibility = View.GONE
            tvName.text = getString(R.string.address_hint)
            ivLocation.setImageResource(R.mipmap.black_location)
        } else {
            addressGroup.visibility = View.VISIBLE
            addressBottomIv.visibility = View.VISIBLE
            ivLocation.setImageResource(R.mipmap.location)
            address?.let {
                tvName.text = it.name
                phoneTv.text = it.mobile
                tvAddress.text = "${it.province_text}${it.city_text}${it.district_text}${it.address}"
                // Only the value "1" shows the default label.
                if (it.is_default == "1") {
                    statusTv.visibility = View.VISIBLE
                } else statusTv.visibility = View.GONE
            }

        }

    }

    override fun initData() {
        // Both results come back through the observers registered in initViewModel.
        addressViewModel.getUserAddress()
        viewModel.value.getPayType()
    }

    private fun submit() {
        val addressId = address?.id
        // Blocks submission until an address with an id is known.
        if (addressId.isNullOrEmpty()) {
            toast(R.string.address_hint)
            return
        }
        val goods_id = goodsIdBuffer.toString()
        if (goods_id.isEmpty()) {
            toast("没有商品")
            return
        }
        var remark = etRemark?.text.toString().trim()
        // Null when pay types have not loaded or the index is out of range, which sends the when
        // below to its else branch.
        var payNumber = payAdapter.getItemOrNull(payAdapter.selectedPosition)?.id
        // Ids "1" and "2" fall through to the submit call below. "3" opens a separate screen, and
        // any other id, or no pay type loaded, does nothing.
        when (payNumber) {
            "1" -> {
            }
            "2" -> {
            }
            "3" -> {
                // this pay type goes to a separate selection screen instead of submitting here
                SelectPayActivity.start(
                    this,
                    addressId,
                    goods_id.substring(0, goods_id.length - 1),
                    remark
                )
                return
            }
            else -> return
        }
        // Stripping one character is valid here because a non-empty buffer always ends with a
        // comma.
        viewModel.value.submit(addressId, goods_id.substring(0, goods_id.length - 1), remark, payNumber, "0")
    }

    override fun initViewModel() {
        super.initViewModel()
        // Called before the observers below are attached.
        addressViewModel.subscribeAddress()
        addressViewModel.addressLiveData.observe(this) {
            address = it
            fillUI()
        }
        //订阅地址修改事件
        addressViewModel.changeLiveData.observe(this) { event ->
            if (event is AddressChangeEvent) {
                // Only events with an address id replace the current address, so an event without
                // one leaves the screen unchanged.
                event.address?.id?.let {
                    address = event.address
                    fillUI()
                }
            }
        }
        viewModel.value.payTypeLiveData.observe(this) {
            // Replacing the list keeps selectedPosition as it was, so the same index stays
            // selected.
            payAdapter.setNewInstance(it.toMutableList())
        }
        viewModel.value.orderLiveData.observe(this) {
            it.orders_id?.let { orderId ->
                it.pay_offline_type?.let { type ->
                    OrderConfirmActivity.start(this, orderId, type)
                }
            }
        }
    }


    companion object {
        fun startActivity(context: Context, mutableList: List<Goods>) {
            val newIntent = Intent(context, OrderSubmitActivity::class.java).singleTop()
            // The list goes in as a typed array because initUI reads the extra back as
            // Array<Goods>.
            newIntent.putExtra(Constant.EXTRA_KEY, mutableList.toTypedArray() as Serializable)
            context.startActivity(newIntent)
        }
    }
}
