/*
 * Mobile-code login page that shares the host activity's LoginViewModel through
 * activityViewModels, so the number it stores and the page choice it publishes reach the activity
 * and sibling fragments. Requesting a "login_confirmation" code and receiving its ticket opens
 * InputVerifyCodeActivity.login. The other links skip to the home screen, switch to account login,
 * call ThirdLoginUtils.wxLogin or open the agreement pages.
 */
package com.brararo.jewelry.module.login

import android.content.Intent
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.utils.ThirdLoginUtils
import com.brararo.jewelry.utils.clearTask
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.fragment_login_mobile.*

/**
 * 手机号验证码登录页
 */
class LoginMobileFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_login_mobile) {

    override val viewModel: Lazy<LoginViewModel> = activityViewModels()

    override fun initUI() {
        etMobile.doAfterTextChanged { btnSendCode.isEnabled = (it?.length ?: 0) >= 11 }
        btnSendCode.setOnClickListener {
            viewModel.value.mobile = etMobile.text.toString()
            viewModel.value.sendCode("login_confirmation", etMobile.text.toString())
        }
        titleBar.setRightClickListener {
            // Skipping login starts MainActivity with newTask().clearTask() and then finishes the
            // host activity.
            startActivity(Intent(context, MainActivity::class.java).newTask().clearTask())
            activity?.finish()
        }
        tvLoginAccount.setOnClickListener {
            // This publishes on the shared model instead of navigating from here; whatever
            // observes pageLiveData shows the ACCOUNT page.
            viewModel.value.pageLiveData.value = LoginTypeActivity.Type.ACCOUNT
        }
        tvLoginWechat.setOnClickListener { ThirdLoginUtils.wxLogin(requireContext()) }
        // 1 and 2 select WebViewActivity's user agreement and privacy pages.
        tvLoginUserAgreement.setOnClickListener { WebViewActivity.startActivity(requireContext(), 1) }
        tvLoginPrivacyPolicy.setOnClickListener { WebViewActivity.startActivity(requireContext(), 2) }
    }

    override fun initViewModel() {
        // 验证码发送成功，进入输入验证码页
        viewModel.value.codeTicketLiveData.observe(this) {
            InputVerifyCodeActivity.login(requireContext(), viewModel.value.mobile ?: "", it)
        }
    }
}
