/*
 * Form for binding an Alipay withdrawal account. Name and account are trimmed, checked and sent
 * with bindAliPayAccount. The screen closes once withdrawStateLiveData reports ALI_BIND.
 */
package com.brararo.jewelry.module.mine.agent

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.ALI_BIND
import com.brararo.jewelry.viewmodel.AgentViewModel
import kotlinx.android.synthetic.main.activity_ali_bind.*

/**
 * 绑定支付宝
 */
class AliBindActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_ali_bind) {

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    override fun initUI() {
        tvConfirm.setOnClickListener {
            val name = etName.text.toString().trim()
            val account = etAccount.text.toString().trim()
            // Input made only of spaces trims to empty, so it is rejected here and no request is
            // sent.
            if (name.isEmpty() || account.isEmpty()) {
                toast("请填写完整的支付宝信息")
                return@setOnClickListener
            }
            viewModel.value.bindAliPayAccount(name, account)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.withdrawStateLiveData.observe(this) {
            // Other states on this LiveData, such as BANK_BIND, leave the screen open.
            if (it == ALI_BIND) {
                toast("绑定成功")
                finish()
            }
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AliBindActivity::class.java).singleTop())
        }
    }
}
