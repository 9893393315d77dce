/*
 * Lets the user type or paste an invite code, enables the confirm button once enough characters
 * are entered, and passes the code to LoginViewModel.bindInviteCode. The result comes back through
 * loginSuccessLiveData. Its observer either opens MainActivity or posts a bus event and closes,
 * depending on the extras that the companion startActivity puts in the intent. Separately,
 * initData asks the view model for privacy text with the argument "2", and privacyLiveData puts
 * the reply into tvAgentHint.
 */
package com.brararo.jewelry.module.login

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.brararo.jewelry.R
import com.brararo.jewelry.bus.CityChangeInviteCodeEvent
import com.brararo.jewelry.bus.HomeCityChangeInviteCodeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.config.CITY_CHANGE
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.config.HOME
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.utils.clearTask
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.pasteData
import com.brararo.jewelry.utils.single
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.LoginViewModel
import com.brararo.jewelry.widget.code.VerificationAction
import kotlinx.android.synthetic.main.activity_invite_code.*
import razerdp.util.KeyboardUtils

/**
 * Screen for entering an invite code. Its behaviour depends on Constant.EXTRA_KEY: when empty it acts as
 * the step after login, and when set it was opened through startActivity below with a city id.
 */
class InviteCodeActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_invite_code) {

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    override fun initUI() {
        // The back action mirrors the confirm flow. With no key, this screen follows login, so it
        // opens LoginTypeActivity instead of just closing. With a key, finish returns to whichever
        // screen called startActivity.
        titleInviteCode.setLeftClickListener {
            val key = intent.getStringExtra(Constant.EXTRA_KEY)
            if (key.isNullOrEmpty()) {
                startActivity(Intent(this@InviteCodeActivity, LoginTypeActivity::class.java).single())
            } else {
                finish()
            }
        }

        etInviteCode.setOnVerificationCodeChangedListener(object :
            VerificationAction.OnVerificationCodeChangedListener {

            override fun onVerCodeChanged(content: CharSequence?, start: Int, before: Int, count: Int) {
                val inviteCode = content.toString()
                // The button needs at least six characters, so five typed characters leave it
                // disabled. The isNotEmpty check is already implied by the length test.
                btnConfirm.isEnabled = inviteCode.isNotEmpty() && inviteCode.length >= 6
            }

            override fun onInputCompleted(content: CharSequence?) {
                // Completion enables the button without checking the length again.
                btnConfirm.isEnabled = true
            }

        })

        btnConfirm.setOnClickListener {
            val key = intent.getStringExtra(Constant.EXTRA_KEY)
            if (key.isNullOrEmpty()) {
                // The post-login flow has no city, so it binds with an empty string as the second
                // argument.
                viewModel.value.bindInviteCode(etInviteCode.result, "")
            } else {
                // The extra is read a second time here. It is non-null in this branch, because key
                // was non-empty.
                intent.getStringExtra(Constant.EXTRA_KEY)?.apply {
                    viewModel.value.bindInviteCode(etInviteCode.result, this)
                }
            }
        }

        tvCopy.setOnClickListener {
            etInviteCode.setText(pasteData())
        }
    }

    override fun initData() {
        viewModel.value.getPrivacy("2")
    }

    override fun initViewModel() {
        // The super call runs first, so any setup the base class does in initViewModel is kept
        // before the observers below are added.
        super.initViewModel()

        viewModel.value.run {
            loginSuccessLiveData.observe(this@InviteCodeActivity, Observer {
                // The keyboard is closed before leaving, so it does not stay open over the next
                // screen.
                if (KeyboardUtils.isOpen()) KeyboardUtils.close(this@InviteCodeActivity)

                val key = intent.getStringExtra(Constant.EXTRA_KEY)
                if (key.isNullOrEmpty()) {
                    // This runs only in the post-login flow. In the other flow, the activity that
                    // launched this screen is still underneath, which is why that branch only
                    // finishes.
                    startActivity(Intent(this@InviteCodeActivity, MainActivity::class.java)
                        .newTask()
                        .clearTask())
                } else {
                    // Constant.EXTRA_KEY_SECOND only chooses which bus event to post. Any other value, or
                    // a missing one, posts nothing, but the screen still finishes.
                    intent.getStringExtra(Constant.EXTRA_KEY_SECOND)?.apply {
                        when (this) {
                            HOME -> {
                                RxBus.post(HomeCityChangeInviteCodeEvent())
                            }

                            CITY_CHANGE -> {
                                RxBus.post(CityChangeInviteCodeEvent())
                            }
                        }
                    }

                    finish()
                }
            })

            privacyLiveData.observe(this@InviteCodeActivity, Observer {
                // The text requested by getPrivacy("2") in initData lands here.
                tvAgentHint.text = it
            })
        }
    }

    companion object {

        /**
         * The cityId goes into Constant.EXTRA_KEY. A non-empty value switches the screen to the
         * city flow, while an empty one makes it behave as the post-login step. The type is
         * matched against HOME and CITY_CHANGE when binding succeeds.
         */
        fun startActivity(context: Context, cityId: String, type: String) {
            val intent = Intent(context, InviteCodeActivity::class.java).singleTop()
            intent.putExtra(Constant.EXTRA_KEY, cityId)
            intent.putExtra(Constant.EXTRA_KEY_SECOND, type)
            context.startActivity(intent)
        }
    }
}
