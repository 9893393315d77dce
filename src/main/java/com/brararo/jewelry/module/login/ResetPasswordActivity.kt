/*
 * Lets the user choose a new password after the verification step, using the mobile number and
 * SendCode ticket that start packs into the launch intent. Editing the password field turns the
 * done button on only once the text is at least 8 characters long. A click sends the mobile
 * number, the typed password and the ticket to LoginViewModel.forgetPassword. When resetLiveData
 * later reports true, the screen shows a success toast and opens LoginTypeActivity.
 */
package com.brararo.jewelry.module.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.login.SendCode
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.single
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.LoginViewModel

class ResetPasswordActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_reset_password) {

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    override fun initUI() {
        // Only afterTextChanged acts; the other two callbacks are empty.
        findViewById<EditText>(R.id.etPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Enabled exactly when the length is 8 or more: 7 characters leaves the button
                // off, 8 turns it on, and null or empty text keeps it off.
                findViewById<Button>(R.id.btnDone).isEnabled =
                        !(editable.isNullOrEmpty() || editable.length < 8)
            }
        })
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            // Reads back the two extras that start stored; a missing mobile extra is passed as an
            // empty string.
            viewModel.value.forgetPassword(intent.getStringExtra(Constant.EXTRA_KEY) ?: "",
                    findViewById<EditText>(R.id.etPassword).text.toString(),
                    intent.getSerializableExtra(Constant.EXTRA_KEY_SECOND) as SendCode)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.resetLiveData.observe(this) {
            // A false result is ignored, so the user stays on this screen.
            if (it) {
                toast(R.string.reset_success)
                startActivity(Intent(this, LoginTypeActivity::class.java).single())
            }
        }
    }

    companion object {
        fun start(context: Context, mobile: String, ticket: SendCode) {
            // The ticket is stored as a Serializable extra, which matches the getSerializableExtra
            // read in the click handler.
            Intent(context, ResetPasswordActivity::class.java).singleTop()
                    .putExtra(Constant.EXTRA_KEY, mobile)
                    .putExtra(Constant.EXTRA_KEY_SECOND, ticket).apply {
                        if (context !is Activity) {
                            this.newTask()
                        }
                        context.startActivity(this)
                    }
        }
    }
}
