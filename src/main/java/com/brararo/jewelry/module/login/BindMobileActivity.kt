/*
 * Phone-binding screen on LoginViewModel. The send button enables once 11 or more characters are
 * typed. A tap stores the number and requests a code, and the returned ticket opens
 * InputVerifyCodeActivity.bind.
 */
package com.brararo.jewelry.module.login

import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_bind_mobile.*

/**
 * 绑定手机号：发送验证码后进入输入验证码页
 */
class BindMobileActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_bind_mobile) {

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    override fun initUI() {
        etMobile.doAfterTextChanged { btnSendCode.isEnabled = (it?.length ?: 0) >= 11 }
        btnSendCode.setOnClickListener {
            // The number is stored before sendCode so the ticket observer can pass it on; if it is
            // unset, an empty string is passed instead.
            viewModel.value.mobile = etMobile.text.toString()
            viewModel.value.sendCode("information_change_verification", etMobile.text.toString())
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.codeTicketLiveData.observe(this) {
            InputVerifyCodeActivity.bind(this, viewModel.value.mobile ?: "", it)
        }
    }
}
