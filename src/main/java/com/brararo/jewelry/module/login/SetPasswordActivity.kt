/*
 * First-login password screen. Done enables at eight or more characters and submits through
 * setPassword. The outcome arrives on loginSuccessLiveData as a jump code, which picks the next
 * screen before this one finishes.
 */
package com.brararo.jewelry.module.login

import android.content.Intent
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.utils.clearTask
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.JUMP_BIND_MOBILE
import com.brararo.jewelry.viewmodel.JUMP_HOME
import com.brararo.jewelry.viewmodel.JUMP_SET_INVITE
import com.brararo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_set_password.*

/**
 * 首次登录设置密码
 */
class SetPasswordActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_set_password) {

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    override fun initUI() {
        etPassword.doAfterTextChanged { btnDone.isEnabled = (it?.length ?: 0) >= 8 }
        btnDone.setOnClickListener { viewModel.value.setPassword(etPassword.text.toString()) }
    }

    override fun initViewModel() {
        super.initViewModel()
        // 与登录成功后相同的下一步
        viewModel.value.loginSuccessLiveData.observe(this) {
            // JUMP_BIND_MOBILE and JUMP_SET_INVITE open their screens singleTop on top of the
            // stack, while JUMP_HOME starts MainActivity with newTask().clearTask(). A code
            // matching none of these opens nothing, but finish() still runs.
            when (it) {
                JUMP_BIND_MOBILE -> startActivity(Intent(this, BindMobileActivity::class.java).singleTop())
                JUMP_SET_INVITE -> startActivity(Intent(this, InviteCodeActivity::class.java).singleTop())
                JUMP_HOME -> startActivity(Intent(this, MainActivity::class.java).newTask().clearTask())
            }
            finish()
        }
    }
}
