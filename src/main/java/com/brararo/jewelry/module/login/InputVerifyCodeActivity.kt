/*
 * Runs the screen where the user types the verification code sent to a mobile number, in one of
 * three flows: login, password reset or mobile binding. The companion launchers put the mobile,
 * the flow type and a SendCode ticket into the intent. initViewModel copies these into the shared
 * LoginViewModel and observes its countdown and result data, and initData shows the number and
 * starts the countdown. A completed code goes to codeLogin, to ResetPasswordActivity or to
 * bindMobile, depending on the type. A result on loginSuccessLiveData then picks the next screen
 * and closes this one.
 */
package com.brararo.jewelry.module.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.login.SendCode
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.utils.clearTask
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.JUMP_BIND_MOBILE
import com.brararo.jewelry.viewmodel.JUMP_HOME
import com.brararo.jewelry.viewmodel.JUMP_SET_INVITE
import com.brararo.jewelry.viewmodel.JUMP_SET_PASSWORD
import com.brararo.jewelry.viewmodel.LoginViewModel
import com.brararo.jewelry.widget.code.VerificationAction
import kotlinx.android.synthetic.main.activity_input_verify_code.*
import razerdp.util.KeyboardUtils

/**
 * 输入验证码
 */
class InputVerifyCodeActivity :
    ViewModelActivity<LoginViewModel>(R.layout.activity_input_verify_code) {

    /**
     * viewModels gives a lazy delegate, so every use below goes through .value to reach the single
     * LoginViewModel.
     */
    override val viewModel = viewModels<LoginViewModel>()

    override fun initUI() {
        // listener is a property set when the activity is constructed, so it is ready here even
        // though it is declared further down.
        edtCode.setOnVerificationCodeChangedListener(listener)
        tvCountDown.setOnClickListener {
            // Resending needs the mobile that initViewModel copied from the extras; without it the
            // tap does nothing.
            val mobile = viewModel.value.mobile ?: return@setOnClickListener
            viewModel.value.sendCode(
                when (intent.getIntExtra(EXTRA_TYPE, Type.LOGIN.type)) {
                    Type.LOGIN.type -> "login_confirmation"
                    Type.FORGET.type -> "change_password_verification"
                    Type.BIND.type -> "information_change_verification"
                    else -> ""
                }, mobile
            )
        }

    }

    override fun initData() {
        // mobile is set only in initViewModel; if it is null, the sent-to line is left unchanged.
        viewModel.value.mobile?.let { mobile ->
            tvSendMobile.also {
                val spannableStringBuilder = SpannableStringBuilder()
                spannableStringBuilder.append(getString(R.string.send_format))
                val span = ForegroundColorSpan(
                    ContextCompat.getColor(
                        this@InputVerifyCodeActivity,
                        R.color.color_B3B3B3
                    )
                )
                // start is taken before the mobile is appended, so the gray span covers only the
                // number: with a 10-character prefix and an 11-digit mobile it spans 10 to 21.
                val start = spannableStringBuilder.length
                spannableStringBuilder.append(mobile)
                spannableStringBuilder.setSpan(span, start, spannableStringBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                it.text = SpannedString(spannableStringBuilder)
            }
        }
        // Feeds countdownLiveData, whose observer keeps the resend button disabled while the value
        // is above zero.
        viewModel.value.countdownStart(60)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.mobile = intent.getStringExtra(EXTRA_MOBILE)
        // The ticket extra must be present, since casting a missing extra to a non-null SendCode
        // throws.
        viewModel.value.codeTicketLiveData.value = intent.getSerializableExtra(EXTRA_KEY) as SendCode
        viewModel.value.countdownLiveData.observe(this) {
            // A null, zero or negative value means the countdown is over and resending is allowed
            // again.
            if (it != null && it > 0) {
                tvCountDown.text = getString(R.string.resend_format, it)
                tvCountDown.isEnabled = false
            } else {
                tvCountDown.text = SpannedString(SpannableStringBuilder().apply {
                    val span = ForegroundColorSpan(
                        ContextCompat.getColor(
                            this@InputVerifyCodeActivity,
                            R.color.color_B3B3B3
                        )
                    )
                    // start is zero on this fresh builder, so only resend_hint_1 is gray and the
                    // appended resend text keeps the default color.
                    val start = length
                    append(getString(R.string.resend_hint_1))
                    setSpan(span, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    append(getString(R.string.resend))
                })
                tvCountDown.isEnabled = true
            }
        }
        viewModel.value.loginSuccessLiveData.observe(this, {
            // The keyboard is closed before leaving, since this screen is finished right after.
            if (KeyboardUtils.isOpen()) {
                KeyboardUtils.close(this)
            }
            when (it) {
                JUMP_BIND_MOBILE -> {
                    startActivity(Intent(this, BindMobileActivity::class.java).singleTop())
                }
                JUMP_SET_PASSWORD -> {
                    startActivity(Intent(this, SetPasswordActivity::class.java).singleTop())
                }
                JUMP_SET_INVITE -> {
                    startActivity(Intent(this, InviteCodeActivity::class.java).singleTop())
                }
                JUMP_HOME -> {
                    startActivity(Intent(this, MainActivity::class.java).newTask().clearTask())
                }
            }
            // Runs for every value, so a code that matches no branch still closes the screen
            // without opening another.
            finish()
        })
    }


    private val listener = object : VerificationAction.OnVerificationCodeChangedListener {
        override fun onVerCodeChanged(content: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun onInputCompleted(content: CharSequence?) {
            val code = content.toString()
            when (intent.getIntExtra(EXTRA_TYPE, Type.LOGIN.type)) {
                Type.LOGIN.type -> {
                    viewModel.value.codeLogin(code)
                }
                Type.FORGET.type -> {
                    // This flow makes no request here: the typed code is written into the stored
                    // ticket, which is changed in place, and the ticket goes to
                    // ResetPasswordActivity. A fresh SendCode is used when no ticket is stored.
                    val mobile = intent.getStringExtra(EXTRA_MOBILE) ?: ""
                    val ticket =
                        viewModel.value.codeTicketLiveData.value?.apply {
                            this.code = code
                        } ?: SendCode()
                    ResetPasswordActivity.start(this@InputVerifyCodeActivity, mobile, ticket)
                }
                Type.BIND.type -> {
                    viewModel.value.bindMobile(code)
                }
            }

        }

    }

    /**
     * Only the Int travels in the intent, and the launchers below and both readers of EXTRA_TYPE
     * compare against it.
     */
    enum class Type(val type: Int) {
        LOGIN(0), FORGET(1), BIND(2)
    }

    companion object {

        private const val EXTRA_MOBILE = "mobile"
        private const val EXTRA_TYPE = "type"

        private const val EXTRA_KEY = "EXTRA_KEY"

        /**
         * Starts the login flow. Android needs a new-task flag when starting an activity from a
         * non-Activity context, hence the check.
         */
        fun login(context: Context, mobile: String, ticket: SendCode) {
            val intent = Intent(context, InputVerifyCodeActivity::class.java).singleTop()
                .putExtra(EXTRA_MOBILE, mobile)
                .putExtra(EXTRA_TYPE, Type.LOGIN.type)
                .putExtra(EXTRA_KEY, ticket)
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

        /**
         * Same as login except for the type, which routes the completed code to
         * ResetPasswordActivity.
         */
        fun forget(context: Context, mobile: String, ticket: SendCode) {
            val intent = Intent(context, InputVerifyCodeActivity::class.java).singleTop()
                .putExtra(EXTRA_MOBILE, mobile)
                .putExtra(EXTRA_TYPE, Type.FORGET.type)
                .putExtra(EXTRA_KEY, ticket)
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

        /**
         * Same as login except for the type, which sends the completed code to bindMobile.
         */
        fun bind(context: Context, mobile: String, ticket: SendCode) {
            val intent = Intent(context, InputVerifyCodeActivity::class.java).singleTop()
                .putExtra(EXTRA_MOBILE, mobile)
                .putExtra(EXTRA_TYPE, Type.BIND.type)
                .putExtra(EXTRA_KEY, ticket)
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

}
