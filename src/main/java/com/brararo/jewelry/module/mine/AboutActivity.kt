/*
 * Shows the app version, opens the privacy, agreement and call screens, and checks for updates
 * through MineViewModel. initData runs one check when the screen opens, and tapping the update row
 * runs another after setting isShowUpdate. Both checks report through the same two LiveData
 * observers. isShowUpdate is how those observers tell a tapped check from the silent check on
 * open: only a tapped check shows the popup or the "latest version" toast.
 */
package com.brararo.jewelry.module.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.login.WebViewActivity
import com.brararo.jewelry.popup.UpdatePopupWindow
import com.brararo.jewelry.utils.CommonUtils
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.MineViewModel

class AboutActivity : ViewModelActivity<MineViewModel>(R.layout.activity_about) {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    AboutActivity::class.java
                ).singleTop()
            )
        }
    }

    override val viewModel: Lazy<MineViewModel> = viewModels()

    /**
     * Set to true only by the update row tap. While it is true, the next update result gets the
     * popup or toast.
     */
    private var isShowUpdate = false

    /**
     * The popup is built on first use and then reused for later checks.
     */
    private val updatePopupWindow by lazy { UpdatePopupWindow(this) }

    override fun initUI() {
        findViewById<TextView>(R.id.tv_about_version).text = getString(R.string.about_version, CommonUtils.getVersionName(this))

        // Web page type 2: privacy policy
        findViewById<TextView>(R.id.tv_about_privacy).setOnClickListener {
            WebViewActivity.startActivity(this, 2)
        }
        // Web page type 1: user agreement
        findViewById<TextView>(R.id.tv_about_agreement).setOnClickListener {
            WebViewActivity.startActivity(this, 1)
        }
        findViewById<TextView>(R.id.tv_mine_call).setOnClickListener{
            CallActivity.startActivity(this)
        }
        findViewById<RelativeLayout>(R.id.rl_about_update).setOnClickListener {
            // The flag has to be set before version() is called so that the observer sees it when
            // the result arrives.
            isShowUpdate = true
            viewModel.value.version()
        }
    }

    override fun initData() {
        viewModel.value.version()
    }

    override fun initViewModel() {
         super.initViewModel()
        viewModel.value.updateLiveData.observe(this, {
            if (isShowUpdate) {
                updatePopupWindow.setData(it).showPopupWindow()
                // Cleared after the popup shows, so a later silent result won't open it again.
                isShowUpdate = false
            }
            // The red dot and the new version label are set on every update result, whether or not
            // the user asked.
            findViewById<View>(R.id.updateBall).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tv_about_update).text = getString(R.string.newest, it.new_version)
        })
        viewModel.value.updateSuccessLiveData.observe(this, {
            // Only a check the user started says so; the check on start stays silent.
            if (isShowUpdate) toast(R.string.current_version_latest)
        })
    }
}
