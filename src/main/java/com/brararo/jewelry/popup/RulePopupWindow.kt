/*
 * Shows the purchase rule page in a WebView popup with an optional agree button. Callers load the
 * page with loadUrl and open the popup through showPopupWindow(Boolean), which sets the button's
 * visibility first.
 */
package com.brararo.jewelry.popup

import android.content.Context
import android.view.View
import android.webkit.WebView
import com.brararo.jewelry.R
import com.brararo.jewelry.utils.init
import razerdp.basepopup.BasePopupWindow

/***
 * 购买规则popup
 */
class RulePopupWindow(context: Context, private val onAgree: () -> Unit) : BasePopupWindow(context) {

    init {
        setContentView(R.layout.popup_rule)
    }

    override fun onViewCreated(contentView: View) {
        // init turns on JavaScript and DOM storage and keeps followed links inside this WebView.
        findViewById<WebView>(R.id.wvRule).init()
        findViewById<View>(R.id.btnRuleAgree).setOnClickListener {
            onAgree.invoke()
            // The callback runs before the popup closes.
            dismiss()
        }
    }

    /**
     * showAgree 为 false 时只查看规则，不显示同意按钮
     */
    fun showPopupWindow(showAgree: Boolean) {
        findViewById<View>(R.id.btnRuleAgree).visibility = if (showAgree) View.VISIBLE else View.GONE
        showPopupWindow()
    }

    fun loadUrl(url: String) {
        findViewById<WebView>(R.id.wvRule).loadUrl(url)
    }
}
