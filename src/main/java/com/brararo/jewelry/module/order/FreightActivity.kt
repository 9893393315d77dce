/*
 * Shows delivery details for an order. The companion start method launches it with the order id as
 * an extra, and initUI then fills the logo, carrier, tracking number, rider and status views with
 * fixed text.
 */
package com.brararo.jewelry.module.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.loadRoundImage
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.activity_freight.*

/**
 * 物流
 */
class FreightActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_freight) {

    // The OrderViewModel is created lazily on first access and is scoped to this activity.
    override val viewModel: Lazy<OrderViewModel> = viewModels()

    companion object {
        fun start(context: Context, orderId: String) {

            context.startActivity(
                Intent(context, FreightActivity::class.java)
                    .putExtra(Constant.EXTRA_KEY, orderId)
                    .singleTop()
                    .apply {
                        // Launching from a context that is not an Activity, such as an application
                        // context, requires a new task, so newTask is added only in that case.
                        if (context !is Activity) newTask()
                    }
            )
        }
    }

    override fun initUI() {
        ivFreightLogo.loadRoundImage(R.mipmap.ic_launcher,8)
        tvFreightName.text = getString(R.string.freight_name_format,"顺丰快递")
        tvFreightNo.text = getString(R.string.freight_no_format,"1560899279372")
        tvRiderName.text = "李明"
        tvRiderMobile.text = "13800000000"
        tvFreightStatus.text = "配送中"
        copyTv.setOnClickListener {

        }

    }
}
