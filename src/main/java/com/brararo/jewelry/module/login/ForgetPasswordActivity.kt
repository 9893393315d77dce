/*
 * Password-recovery entry on LoginViewModel. At 11 or more characters the send button enables.
 * Sending stores the number and requests a "change_password_verification" code, and the ticket
 * that comes back opens InputVerifyCodeActivity.forget.
 */
package com.brararo.jewelry.module.login

import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_forget_password.*

/**
 * 忘记密码：发送验证码后进入输入验证码页，再重设密码
 */
class ForgetPasswordActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_forget_password) {

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    override fun initUI() {
        etMobile.doAfterTextChanged { btnSendCode.isEnabled = (it?.length ?: 0) >= 11 }
        btnSendCode.setOnClickListener {
            // Kept on the view model so the observer below can hand the same number to the next
            // screen, or "" if it is missing.
            viewModel.value.mobile = etMobile.text.toString()
            viewModel.value.sendCode("change_password_verification", etMobile.text.toString())
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.codeTicketLiveData.observe(this) {
            InputVerifyCodeActivity.forget(this, viewModel.value.mobile ?: "", it)
        }
    }
}
