/*
 * Lets the user pick one of two payment options and then submits the order. start packs the
 * address id, goods ids and remark into the intent. The confirm button reads them back, adds the
 * selected option and submits through ProductViewModel. The order LiveData observer then opens
 * OrderConfirmActivity once a result arrives.
 */
package com.brararo.jewelry.module.car

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.order.OrderConfirmActivity
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.ProductViewModel

class SelectPayActivity : ViewModelActivity<ProductViewModel>(R.layout.activity_select_pay) {

    companion object {
        private const val EXTRA_KEY = "EXTRA_KEY"
        private const val EXTRA_KEY_SECOND = "EXTRA_KEY_SECOND"
        private const val EXTRA_KEY_THIRD = "EXTRA_KEY_THIRD"

        fun start(context: Context, addressId: String, goodsIds: String, remark: String) {
            val intent = Intent(context, SelectPayActivity::class.java)
                .putExtra(EXTRA_KEY, addressId)
                .putExtra(EXTRA_KEY_SECOND, goodsIds)
                .putExtra(EXTRA_KEY_THIRD, remark)
                .singleTop()
            // A context that is not an Activity gets newTask() applied to the intent before it is
            // started.
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    override val viewModel: Lazy<ProductViewModel> = viewModels()

    override fun initUI() {
        // offlineTv starts selected, so pressing confirm without touching either option submits
        // offlineType "2".
        findViewById<TextView>(R.id.offlineTv).isSelected = true
        // The two click listeners keep exactly one of offlineTv and stageTv selected at a time.
        findViewById<TextView>(R.id.offlineTv).setOnClickListener {
            findViewById<TextView>(R.id.offlineTv).isSelected = true
            findViewById<TextView>(R.id.stageTv).isSelected = false
        }
        findViewById<TextView>(R.id.stageTv).setOnClickListener {
            findViewById<TextView>(R.id.stageTv).isSelected = true
            findViewById<TextView>(R.id.offlineTv).isSelected = false
        }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val addressId = intent.getStringExtra(EXTRA_KEY)
            val goodsIds = intent.getStringExtra(EXTRA_KEY_SECOND)
            val remark = intent.getStringExtra(EXTRA_KEY_THIRD)
            // Maps the selection to the value passed to submit: offlineTv selected gives "2",
            // otherwise "1".
            val offlineType = if (findViewById<TextView>(R.id.offlineTv).isSelected) {
                "2"
            } else {
                "1"
            }
            // If any of the three extras is missing, the click does nothing and no order is
            // submitted.
            if (addressId != null && goodsIds != null && remark != null) {
                viewModel.value.submit(addressId, goodsIds, remark, "3", offlineType)
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.orderLiveData.observe(this) {
            //下单成功
            val ordersId = it.orders_id
            // Navigation happens only when the result carries both orders_id and pay_offline_type;
            // otherwise the emission is ignored.
            if (ordersId != null) {
                val payOfflineType = it.pay_offline_type
                if (payOfflineType != null) {
                    OrderConfirmActivity.start(this, ordersId, payOfflineType)
                }
            }
        }
    }

}
