/*
 * Collects an after-sales request for one order and sends it through OrderViewModel. start packs
 * the order number, order id and amount into the intent. initUI shows the amount and, on submit,
 * passes those extras to applyRefund with the chosen refund type, the reason, the picked images
 * and an optional logistics number. Images take the path picker, onActivityResult,
 * uploadRefundImg, then refundImgLiveData back into the adapter. The type popup switches
 * refundType between "0" and "1" and shows or hides the logistics row, and a 2000 code from
 * applyRefundLiveData closes the screen.
 */
package com.brararo.jewelry.module.order

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import androidx.activity.viewModels
import androidx.core.text.toSpanned
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.PictureAdapter
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.MatisseUtils
import com.brararo.jewelry.utils.currency
import com.brararo.jewelry.utils.px
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.OrderViewModel
import com.brararo.jewelry.widget.decoration.GridItemDecoration
import com.zhihu.matisse.Matisse
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_apply_refund.*
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

/**
 * @Description :申请售后页面
 */
class ApplyRefundActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_apply_refund) {

    companion object {
        /**
         * EXTRA_KEY holds the order number, EXTRA_KEY_SECOND the order id and EXTRA_KEY_THIRD the
         * amount string; initUI and the submit handler read them back under these keys.
         */
        fun start(context: Context, orderNo: String, orderId: String, amount: String) {
            context.startActivity(
                Intent(context, ApplyRefundActivity::class.java)
                    .putExtra(Constant.EXTRA_KEY, orderNo)
                    .putExtra(Constant.EXTRA_KEY_SECOND, orderId)
                    .putExtra(Constant.EXTRA_KEY_THIRD, amount)
                    .singleTop().run {
                        // With a non-Activity context, newTask() is applied to the intent; from an
                        // Activity the intent is started as built.
                        if (context !is Activity) {
                            newTask()
                        } else {
                            this
                        }
                    }
            )
        }
    }

    private val mAdapter = PictureAdapter(3, R.layout.item_credit_upload)


    /**
     * Passed to the picker and matched in onActivityResult; results with any other request code
     * are not uploaded.
     */
    internal val requestCodeRefund = 1011

    /**
     * "0" means return and refund, "1" refund only; the default "0" matches the type text and the
     * visible logistics row that initUI starts with.
     */
    internal var refundType = "0"

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    /**
     * Gives at least two decimals with half-up rounding, so 12.5 shows as 12.50 and 1234.5 as
     * 1,234.50.
     */
    private val format = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
    }


    override fun initUI() {
        typeTv.text = getString(R.string.i_need, getString(R.string.return_and_refund))
        priceTv.text = SpannableStringBuilder().apply {
            append(getString(R.string.price), RelativeSizeSpan(0.7f), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(intent.getStringExtra(Constant.EXTRA_KEY_THIRD)?.currency(format))
        }.toSpanned()
        reasonEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Submit is enabled while the field holds any text, but the click handler checks
                // the trimmed reason, so whitespace-only input is still rejected with a toast.
                submitTv.isEnabled = !(editable.isNullOrEmpty())
            }

        })
        mRecyclerView.adapter = mAdapter
        mRecyclerView.addItemDecoration(GridItemDecoration(0, 10.px))
        mAdapter.setOnItemClickListener { _, _, position ->
            if (mAdapter.data[position].toString().isBlank()) {
                getPermission(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ), {
                        // The picker limit is 3 minus getRealItem().size, so with one entry
                        // already present, two more may be chosen.
                        MatisseUtils.selectPicture(
                            this,
                            requestCodeRefund,
                            true,
                            3 - mAdapter.getRealItem().size
                        )
                    }) {
                    toast(R.string.permission_deny)
                }
            }
        }
        typeTv.setOnClickListener {
            typePopup.showPopupWindow()
        }
        submitTv.setOnClickListener {
            val reason = reasonEt.text.toString().trim()
            if (reason.isEmpty()) {
                toast(getString(R.string.please_input_refund_reason))
                return@setOnClickListener
            }
            // The logistics number is sent only for return and refund; refund only sends an empty
            // string even if the field has text.
            val logisticsNo =
                if (refundType == "0") logisticsNoEt.text.toString().trim() else ""
            // Nothing is submitted when the order number extra is missing. The arguments go in the
            // order order id, type, order number, reason, images, logistics number.
            intent.getStringExtra(Constant.EXTRA_KEY)?.let {
                viewModel.value.applyRefund(
                    intent.getStringExtra(Constant.EXTRA_KEY_SECOND)!!, refundType, it,reasonEt.text.toString().trim(),
                    mAdapter.getRealItem(), logisticsNo
                )
            }

        }
    }

    override fun initData() {

    }


    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.refundImgLiveData.observe(this, {
            it?.apply {
                mAdapter.addData(this)
            }
        })
        viewModel.value.applyRefundLiveData.observe(this, {
            // Only code 2000 counts as success; null or any other code leaves the screen open.
            it?.takeIf { code -> code == 2000 }?.apply {
                toast(getString(R.string.apply_success))
                finish()
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Cancelled or empty picks are dropped before the request code is checked.
        Matisse.obtainPathResult(data)?.takeIf { it.isNotEmpty() }?.apply {
            if (requestCode == requestCodeRefund) {
                viewModel.value.uploadRefundImg(this)
            }
        }
    }


    /**
     * Built on the first tap of the type row and reused afterwards. Each choice updates
     * refundType, the type text, the title and the logistics row, then dismisses the popup.
     */
    private val typePopup: QuickPopup by lazy {
        QuickPopupBuilder.with(this@ApplyRefundActivity)
            .contentView(R.layout.popup_refund_type)
            .config(
                QuickPopupConfig()
                    .backpressEnable(true)
                    .outSideDismiss(true)
                    .gravity(Gravity.BOTTOM)
                    .withClick(R.id.returnRefundTv, {
                        refundType = "0"
                        typeTv.text = getString(R.string.i_need, getString(R.string.return_and_refund))
                        titleBar.setTitleTextContent(getString(R.string.apply_return_refund))
                        logisticsNoLl.visibility = View.VISIBLE
                        line.visibility = View.VISIBLE
                        typePopup.dismiss()
                    })
                    .withClick(R.id.refundTv, {
                        refundType = "1"
                        typeTv.text = getString(R.string.i_need, getString(R.string.refund))
                        titleBar.setTitleTextContent(getString(R.string.apply_refund))
                        logisticsNoLl.visibility = View.GONE
                        line.visibility = View.GONE
                        typePopup.dismiss()
                    })
            )
            .build()
    }
}
