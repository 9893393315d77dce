/*
 * Hosts the two login pages as fragments in one container and swaps them whenever
 * LoginViewModel.pageLiveData changes, starting on the mobile page. initData seeds the page and
 * asks HomeViewModel for the city list, while initViewModel wires observers that show or hide the
 * loading state, route a login result to the next screen and store each selected city. The back
 * key first returns from the account page to the mobile page, and only a second press within 2500
 * ms leaves the activity. The companion functions let any Context open this screen.
 */
package com.brararo.jewelry.module.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.CityData
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.utils.clearTask
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.setCityData
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.HomeViewModel
import com.brararo.jewelry.viewmodel.JUMP_BIND_MOBILE
import com.brararo.jewelry.viewmodel.JUMP_HOME
import com.brararo.jewelry.viewmodel.JUMP_SET_INVITE
import com.brararo.jewelry.viewmodel.JUMP_SET_PASSWORD
import com.brararo.jewelry.viewmodel.LoginViewModel
import razerdp.util.KeyboardUtils

class LoginTypeActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_login_type) {

    /**
     * The values placed in pageLiveData; each one maps to one of the two fragments below.
     */
    enum class Type {
        MOBILE, ACCOUNT // 手机号登录页、账号登录页
    }

    /**
     * Starts at 0, so the first back press on the mobile page is always far more than 2500 ms
     * later and only shows the hint.
     */
    private var lastBackPressMillis = 0L // 上次返回时间

    /** 手机号登录页 */
    private val mobileFragment by lazy { LoginMobileFragment() }

    /** 账号登录页 */
    private val accountFragment by lazy { LoginAccountFragment() }

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    private val homeViewModel: Lazy<HomeViewModel> = viewModels()

    override fun initData() {
        // LiveData hands its latest value to an observer once it becomes active, so the mobile
        // page appears whether or not the observers below are registered yet.
        viewModel.value.pageLiveData.value = Type.MOBILE
        homeViewModel.value.getCityList()
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any message from the view model, such as a failure, ends the loading state.
        viewModel.value.showMessageLiveData.observe(this) {
            hideLoading()
        }
        // 订阅微信登录成功事件
        viewModel.value.subscribeWeChatLogin()
        // 页面
        viewModel.value.pageLiveData.observe(this) {
            // The else branch covers a null page value, which shows nothing.
            when (it) {
                Type.MOBILE -> showFragment(mobileFragment) // 显示 手机号登录页
                Type.ACCOUNT -> showFragment(accountFragment) // 显示 账号登录页
                else -> {}
            }
        }
        // 登录成功
        viewModel.value.loginSuccessLiveData.observe(this) {
            hideLoading()
            if (KeyboardUtils.isOpen())
                KeyboardUtils.close(this)
            // Result codes other than these four are ignored, and the activity stays open.
            when (it) {
                JUMP_BIND_MOBILE -> startActivity(Intent(this, BindMobileActivity::class.java).singleTop())
                JUMP_SET_PASSWORD -> startActivity(Intent(this, SetPasswordActivity::class.java).singleTop())
                JUMP_SET_INVITE -> startActivity(Intent(this, InviteCodeActivity::class.java).singleTop())
                JUMP_HOME -> startActivity(Intent(this, MainActivity::class.java).newTask().clearTask())
            }
        }
        // 登录或注册时的加载状态
        viewModel.value.loadingLiveData.observe(this) {
            // A null value hides the loading state, and a non-null value is passed straight to
            // showLoading.
            if (null == it) {
                hideLoading()
            } else {
                showLoading(it)
            }
        }
        // 定位城市列表 获取成功
        homeViewModel.value.cityListLiveData.observe(this) { cityList ->
            cityList.filter { it.is_select == "1" }.forEach {
                setCityData(CityData(it.id, it.city_name, it.domain))
            }
        }
    }

    /** 显示 Fragment */
    private fun showFragment(fragment: Fragment) {
        // Skips the transaction when the fragment is already added and visible, so repeated page
        // values cause no extra commits.
        if (!fragment.isAdded || !fragment.isVisible) {
            supportFragmentManager.beginTransaction().apply {
                // Hides every attached fragment, the target included, and then reveals only the
                // target.
                supportFragmentManager.fragments.forEach {
                    hide(it)
                }
                if (fragment.isAdded) {
                    show(fragment)
                } else {
                    // A fragment that was never added is added here and capped at RESUMED.
                    add(R.id.container, fragment)
                            .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
                }
            }.commit()
        }
    }

    override fun onBackPressed() {
        // 账号登录时，回到手机号登录页
        if (viewModel.value.pageLiveData.value == Type.ACCOUNT) {
            // Changing the page goes through the observer, which swaps the fragment, so the
            // activity is not finished.
            viewModel.value.pageLiveData.value = Type.MOBILE
        }
        // 手机号登录页，再按一次返回键退出登录页
        else {
            // Example: a press at 10000 ms stores 10000, and a press at 12000 ms (a gap of 2000)
            // exits, but a press at 13000 ms (a gap of 3000) stores the new time and shows the
            // hint again.
            if (System.currentTimeMillis() - lastBackPressMillis < 2500) {
                super.onBackPressed()
            } else {
                lastBackPressMillis = System.currentTimeMillis()
                toast(R.string.exit_hint)
            }
        }
    }

    companion object {

        private const val EXTRA_LOGIN = "login" // 是否点击 - 登录

        fun start(context: Context) {
            val intent = Intent(context, LoginTypeActivity::class.java).singleTop()
            // Android refuses to start an activity from a non-Activity context unless a new task
            // is requested, so such callers get newTask() applied.
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

        fun login(context: Context) {
            // Same launch as start, except the intent also carries a true boolean under
            // EXTRA_LOGIN.
            val intent = Intent(context, LoginTypeActivity::class.java).putExtra(EXTRA_LOGIN, true).singleTop()
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }
}
