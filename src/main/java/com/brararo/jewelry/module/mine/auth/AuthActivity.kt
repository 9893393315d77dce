/*
 * Collects a real name and an 18-digit ID number, checks them locally, and passes them to
 * AuthViewModel.idAuth. The result arrives through authLiveData, and any emission opens a popup
 * that closes the screen. Messages posted to LoginViewModel's showMessageLiveData are shown as
 * toasts.
 */
package com.brararo.jewelry.module.mine.auth

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.RegexUtils
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.AuthViewModel
import com.brararo.jewelry.viewmodel.LoginViewModel
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

/**
 * <pre>
 *     description: 认证。实名认证
 * </pre>
 */
class AuthActivity : ViewModelActivity<AuthViewModel>(R.layout.activity_auth) {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AuthActivity::class.java).singleTop())
        }
    }

    /**
     * Declared as a Lazy to fill the base class's property, so every read goes through .value.
     */
    override val viewModel: Lazy<AuthViewModel> = viewModels()
    /**
     * A separate activity-scoped model; only its message stream is used here.
     */
    private val loginModel: LoginViewModel by viewModels()

    // Shown once authentication succeeds; its button closes the screen
    private val popupDone: QuickPopup by lazy {
        // Back press and outside taps are turned off, so the popup's button is the only way to
        // leave it.
        QuickPopupBuilder.with(this).contentView(R.layout.popup_auth_done).config(
                QuickPopupConfig().backpressEnable(false).outSideDismiss(false)
                        .withClick(R.id.btn_popup_auth_done, View.OnClickListener {
                            popupDone.dismiss()
                            finish()
                        })
        ).build()
    }

    override fun initUI() {
        findViewById<Button>(R.id.btn_auth_put).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val realName = findViewById<EditText>(R.id.et_auth_name).text.toString().trim()
        // An empty field shows the field's own hint as the toast, so that message comes from the
        // layout.
        if (realName.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_auth_name).hint.toString())
            return
        }
        val idCard = findViewById<EditText>(R.id.et_auth_idcard).text.toString().trim()
        if (idCard.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_auth_idcard).hint.toString())
            return
        }
        // Only the 18-character ID format passes, so a 15-digit number is rejected here.
        if (!RegexUtils.isIDCard18(idCard)) {
            toast("请输入正确的身份证号")
            return
        }
        // Reached only after all three checks pass, with both values already trimmed of
        // surrounding spaces.
        viewModel.value.idAuth(realName, idCard)
    }

    override fun initViewModel() {
        super.initViewModel()
        // The emitted value is ignored, so any emission shows the popup.
        viewModel.value.authLiveData.observe(this, Observer {
            popupDone.showPopupWindow()
        })
        loginModel.showMessageLiveData.observe(this, Observer {
            toast(it)
        })
    }
}
