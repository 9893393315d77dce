/*
 * Shows an account-and-password login form. The login button is enabled only while canLogin holds,
 * and both text fields recompute it on every edit. The fragment shares LoginViewModel with its
 * host activity. It calls accountLogin there, and it switches to mobile login by writing
 * LoginTypeActivity.Type.MOBILE into pageLiveData. Other actions start screens directly: the
 * title's right action opens MainActivity, and the remaining links open password recovery, the
 * WeChat login and the web pages. initViewModel is empty, so this fragment itself does not react
 * to the login result.
 */
package com.brararo.jewelry.module.login

import android.content.Intent
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import androidx.fragment.app.activityViewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.utils.clearTask
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.ThirdLoginUtils
import com.brararo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.fragment_login_account.*
import razerdp.util.KeyboardUtils

class LoginAccountFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_login_account) {

    /**
     * activityViewModels gives the host activity's instance, so a value written to pageLiveData is
     * seen by the activity and its other fragments.
     */
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()

    override fun initUI() {
        // Both watchers call canLogin, because the button depends on both fields together and not
        // only on the one that changed.
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btnLogin.isEnabled = canLogin()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btnLogin.isEnabled = canLogin()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // The right title action skips login. It opens MainActivity and finishes the host
        // activity, so back does not return to this form.
        titleLoginMobile.setRightClickListener {
            if (KeyboardUtils.isOpen()) KeyboardUtils.close(etMobile)
            startActivity(Intent(context, MainActivity::class.java)
                .newTask()
                .clearTask())
            activity?.finish()
        }

        ivPasswordVisible.setOnClickListener {
            // selected means the password is currently shown, so hide it again
            etPassword.inputType = if (ivPasswordVisible.isSelected) {
                // TYPE_CLASS_TEXT and the variation constants occupy different bits, so adding
                // them gives the same value as or-ing them.
                InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            // Changing inputType can move the cursor, so it is put back at the end of the current
            // text.
            etPassword.setSelection(etPassword.text?.length ?: 0)

            // The flag is flipped after the type change, so the next tap takes the other branch.
            ivPasswordVisible.isSelected = !ivPasswordVisible.isSelected
        }

        tvForgetPassword.setOnClickListener {
            startActivity(Intent(context, ForgetPasswordActivity::class.java).singleTop())
        }

        btnLogin.setOnClickListener {
            // The raw field text is sent as entered, without trimming.
            viewModel.value.accountLogin(etMobile.text.toString(), etPassword.text.toString())
        }

        tvLoginMobile.setOnClickListener {
            viewModel.value.pageLiveData.value = LoginTypeActivity.Type.MOBILE
        }

        ivLoginWechat.setOnClickListener {
            ThirdLoginUtils.wxLogin(requireContext())
        }

        tvLoginUserAgreement.setOnClickListener {
            WebViewActivity.startActivity(requireContext(), 1)
        }

        tvLoginPrivacyPolicy.setOnClickListener {
            WebViewActivity.startActivity(requireContext(), 2)
        }

    }

    /**
     * A mobile number needs at least 11 characters, and the password only needs to be non-empty.
     * For example, 10 digits with a password keeps the button disabled. The null check comes
     * first, so length is never read on a null value.
     */
    private fun canLogin() =
        !etMobile.text.isNullOrEmpty() &&
                etMobile.text.length >= 11 &&
                !etPassword.text.isNullOrEmpty()

    /**
     * The override is empty and does not call super, so no observers are registered for this
     * fragment.
     */
    override fun initViewModel() {
    }
}
