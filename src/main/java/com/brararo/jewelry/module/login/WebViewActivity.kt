/*
 * Shows one of two HTML documents in a WebView. The int extra under Constant.EXTRA_KEY picks the
 * title and the request, and whichever LiveData answers hands its string to show(). Type 1 fetches
 * the user agreement, and any other value fetches the privacy text using dictionary type "1".
 */
package com.brararo.jewelry.module.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.newTask
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_web_view.*

/**
 * 1《会员协议和规则》，2《隐私协议》
 */
class WebViewActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_web_view) {

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    // Lazy because the intent can be read only after the activity is created; a missing extra
    // defaults to 1.
    private val type by lazy { intent.getIntExtra(Constant.EXTRA_KEY, 1) }

    override fun initUI() {
        titleBar.setTitleTextContent(
            getString(if (type == 1) R.string.login_user_agreement else R.string.login_privacy_policy)
        )
    }

    override fun initData() {
        if (type == 1) viewModel.value.userAgreement() else viewModel.value.getPrivacy(PRIVACY_TYPE)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.agreementLiveData.observe(this) { show(it) }
        viewModel.value.privacyLiveData.observe(this) { show(it) }
    }

    private fun show(html: String?) {
        // With a null base URL, the content is loaded as UTF-8 HTML, and a null string gives an
        // empty page.
        webView.loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null)
    }

    companion object {

        /** 字典类型：隐私协议 */
        private const val PRIVACY_TYPE = "1"

        fun startActivity(context: Context, type: Int) {
            val intent = Intent(context, WebViewActivity::class.java).singleTop()
                .putExtra(Constant.EXTRA_KEY, type)
            // When the context is not an Activity, newTask() is applied first, because Android
            // needs a new task to start an activity from outside an Activity.
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }
}
