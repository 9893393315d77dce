/*
 * A blocking loading popup with optional message text. It ignores back presses and outside
 * touches, so it closes only when code dismisses it.
 */
package com.brararo.jewelry.popup

import android.content.Context
import android.view.View
import android.widget.TextView
import com.brararo.jewelry.R
import razerdp.basepopup.BasePopupWindow

class LoadingProgress(context: Context?) : BasePopupWindow(context) {

    init {
        setContentView(R.layout.popup_loading)
    }

    fun show(content: String? = null) {
        findViewById<TextView>(R.id.tvContent).run {
            text = content
            // Null or blank content hides the text view instead of leaving empty space.
            visibility = if (!content.isNullOrBlank()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        // Calling show again while visible only updates the text and does not reopen the popup.
        if (!this.isShowing) {
            showPopupWindow()
        }
    }

    init {
        setBackPressEnable(false)
        setOutSideDismiss(false)
        setOutSideTouchable(false)
    }
}
