/*
 * A two-button dialog that forwards taps on its confirm and cancel views to a DialogListener after
 * dismissing itself. When tag is 1 the cancel view is hidden, which leaves a single-button dialog.
 * The title, content and confirm label can be set after construction. Closing the dialog with the
 * back key calls neither submit nor cancel, because only the two view clicks reach onClick.
 */
package com.brararo.jewelry.popup

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brararo.jewelry.R

//普通提交 + 取消dialog
class CommonDialog(mContext: Context, tag: Int, dialogListener: DialogListener) :
    Dialog(mContext, R.style.custom_dialog), View.OnClickListener {

    private var dialogListener: DialogListener? = null

    init {

        this.dialogListener = dialogListener
        setContentView(R.layout.dialog_common)
        // Only tag 1 hides cancel. Any other value, including 0, keeps it visible.
        if (1 == tag) {
            findViewById<TextView>(R.id.tvCancel).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvCancel).visibility = View.VISIBLE
        }
        setCancelable(true)

        val p = window?.attributes
        p?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        p?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        findViewById<TextView>(R.id.tvConfirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Dismisses before notifying, so a listener can show a new dialog without this one still
        // on screen.
        dismiss()
        val id = v?.id
        if (id == R.id.tvConfirm) { //提交
            dialogListener?.submit()
        } else if (id == R.id.tvCancel) {
            dialogListener?.cancel()
        }
    }

    override fun dismiss() {
        // Guarding on isShowing makes repeated dismiss calls harmless.
        if (this.isShowing) {
            super.dismiss()
        }
    }

    fun setTitle(content: String) {
        // Shows the title view as well as setting its text.
        findViewById<TextView>(R.id.titleTv).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titleTv).text = content
    }

    fun setContent(content: String) {
        findViewById<TextView>(R.id.contentTv).text = content
    }

    fun setConfirm(confirmStr: String) {
        findViewById<TextView>(R.id.tvConfirm).text = confirmStr
    }

}
