/*
 * Form for binding a bank card for withdrawals. Four fields are trimmed and checked, then sent
 * with bindBankCard. The screen closes when withdrawStateLiveData reports BANK_BIND.
 */
package com.brararo.jewelry.module.mine.agent

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.AgentViewModel
import com.brararo.jewelry.viewmodel.BANK_BIND
import kotlinx.android.synthetic.main.activity_bank_bind.*

/**
 * 绑定银行卡
 */
class BankBindActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_bank_bind) {

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    override fun initUI() {
        tvConfirm.setOnClickListener {
            // List destructuring reads by position, so the order of the four views must match
            // name, bankName, bankSub and bankNumber.
            val (name, bankName, bankSub, bankNumber) = listOf(etName, etBankName, etBankSub, etBankNumber).map { it.text.toString().trim() }
            // The card number needs only four or more characters: "123" is rejected and "1234"
            // passes. The other three fields need any text that is not blank.
            if (name.isEmpty() || bankName.isEmpty() || bankSub.isEmpty() || bankNumber.length < 4) {
                toast("请填写完整的银行卡信息")
                return@setOnClickListener
            }
            viewModel.value.bindBankCard(name, bankName, bankSub, bankNumber)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.withdrawStateLiveData.observe(this) {
            if (it == BANK_BIND) {
                toast("绑定成功")
                finish()
            }
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, BankBindActivity::class.java).singleTop())
        }
    }
}
