/*
 * Offers a new app version in a popup. setData stores the Update and fills in the version and
 * release notes. The update button opens the stored download_url with an ACTION_VIEW intent and
 * then closes the popup.
 */
package com.brararo.jewelry.popup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.Update
import razerdp.basepopup.BasePopupWindow

/***
 * 版本更新popup
 */
class UpdatePopupWindow(context: Context) : BasePopupWindow(context) {

    private var update: Update? = null

    init {
        setContentView(R.layout.popup_update)
    }

    override fun onViewCreated(contentView: View) {
        findViewById<View>(R.id.btnUpdateCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.btnUpdate).setOnClickListener {
            // If setData was never called or the URL is null, the button only closes the popup.
            update?.download_url?.let {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            }
            dismiss()
        }
    }

    /**
     * Returns the popup itself so that setData(...).showPopupWindow() can be chained.
     */
    fun setData(update: Update): UpdatePopupWindow {
        this.update = update
        // Puts a V after the fixed label, so a new_version of 1.2.0 shows as V1.2.0.
        findViewById<TextView>(R.id.tvUpdateVersion).text = "发现新版本 V${update.new_version}"
        findViewById<TextView>(R.id.tvUpdateContent).text = update.content
        return this
    }
}
