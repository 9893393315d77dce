/*
 * Settings screen with an about link and logout; it needs no ViewModel, so it extends BaseActivity
 * directly.
 */
package com.brararo.jewelry.module.mine

import android.content.Context
import android.content.Intent
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.BaseActivity
import com.brararo.jewelry.module.login.LoginTypeActivity
import com.brararo.jewelry.utils.clearTask
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.setToken
import com.brararo.jewelry.utils.setUserInfo
import com.brararo.jewelry.utils.singleTop
import kotlinx.android.synthetic.main.activity_set.*

/**
 * 设置
 */
class SetActivity : BaseActivity(R.layout.activity_set) {

    override fun initUI() {
        tvAbout.setOnClickListener { AboutActivity.startActivity(this) }
        tvLogout.setOnClickListener {
            // setToken(null) and setUserInfo(null) run before the login screen starts.
            // LoginTypeActivity is then launched with newTask().clearTask() in place of the
            // current stack, which is why finish() is not called here.
            setToken(null)
            setUserInfo(null)
            startActivity(Intent(this, LoginTypeActivity::class.java).newTask().clearTask())
        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, SetActivity::class.java).singleTop())
        }
    }
}
