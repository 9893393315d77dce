/*
 * Address book backed by AddressViewModel. getAddressList supplies the list. A hidden inline form,
 * opened by the first tap on tvAdd and submitted by the next, adds an address through addAddress.
 * When started with an id extra, the screen also acts as a picker: tapping a row posts
 * AddressChangeEvent on RxBus and closes. Each list that arrives hides and empties the form again.
 */
package com.brararo.jewelry.module.mine.address

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.bus.AddressChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.mine.Address
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.AddressViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.android.synthetic.main.activity_address.*

/**
 * 收货地址：管理，或带 id 启动时选择一个地址
 */
class AddressActivity : ViewModelActivity<AddressViewModel>(R.layout.activity_address) {

    override val viewModel: Lazy<AddressViewModel> = viewModels()

    private val mAdapter = object : BaseQuickAdapter<Address, BaseViewHolder>(R.layout.item_address) {
        override fun convert(holder: BaseViewHolder, item: Address) {
            // Province, city, district and street are joined with no separator, and the default
            // tag shows only when is_default is "1".
            holder.setText(R.id.tvName, item.name)
                .setText(R.id.tvMobile, item.mobile)
                .setText(R.id.tvAddress, "${item.province_text}${item.city_text}${item.district_text}${item.address}")
                .setGone(R.id.tvDefault, item.is_default != "1")
        }
    }

    override fun initUI() {
        rvAddress.adapter = mAdapter
        // 选择模式：选中后通知下单页并关闭
        if (intent.getStringExtra(Constant.EXTRA_KEY) != null) {
            mAdapter.setOnItemClickListener { _, _, position ->
                RxBus.post(AddressChangeEvent(mAdapter.data[position]))
                finish()
            }
        }
        tvAdd.setOnClickListener {
            // The first tap opens the form and relabels the button to save; later taps submit it.
            if (formLl.visibility != View.VISIBLE) {
                formLl.visibility = View.VISIBLE
                tvAdd.text = "保存"
            } else {
                save()
            }
        }
    }

    private fun save() {
        // All six fields are trimmed, so input made only of spaces counts as empty.
        val param = mapOf(
            "name" to etName.text.toString().trim(),
            "mobile" to etMobile.text.toString().trim(),
            "province_text" to etProvince.text.toString().trim(),
            "city_text" to etCity.text.toString().trim(),
            "district_text" to etDistrict.text.toString().trim(),
            "address" to etAddress.text.toString().trim()
        )
        if (param.values.any { it.isEmpty() }) {
            toast("请填写完整的地址信息")
            return
        }
        // is_default is added only after validation: "1" when cbDefault is checked, otherwise "0".
        viewModel.value.addAddress(param + ("is_default" to if (cbDefault.isChecked) "1" else "0"))
    }

    override fun initData() {
        viewModel.value.getAddressList()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.addressListLiveData.observe(this) {
            // Every list that arrives also collapses the form, restores the add label and blanks
            // the six inputs, so after a save that reloads the list the form starts fresh.
            mAdapter.setNewInstance(it?.toMutableList())
            formLl.visibility = View.GONE
            tvAdd.text = "新增收货地址"
            listOf(etName, etMobile, etProvince, etCity, etDistrict, etAddress).forEach { et -> et.setText("") }
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AddressActivity::class.java).singleTop())
        }

        fun startActivity(context: Context, id: String) {
            context.startActivity(Intent(context, AddressActivity::class.java).putExtra(Constant.EXTRA_KEY, id).singleTop())
        }
    }
}
