/*
 * A non-dismissable popup that shows agreement text with two tappable links and Cancel/Yes
 * buttons, and reports the user's choice through the confirm callback. The text is put together
 * from five string resources in order: prefix, policy, "and", agreement name and suffix. Each
 * piece is colored as it is appended, and the two middle link pieces also open WebViewActivity.
 * Either button passes 0 or 1 to confirm and then dismisses the popup. Back presses and outside
 * taps are disabled, so the buttons are the only way to close it.
 */
package com.brararo.jewelry.popup

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brararo.jewelry.R
import com.brararo.jewelry.module.login.WebViewActivity
import razerdp.basepopup.BasePopupWindow

/***
 * 用户协议popup
 */
class AgreementPopupWindow(context: Context, private val confirm: ((Int) -> Unit)) :
    BasePopupWindow(context) {

    init {
        setContentView(R.layout.popup_agreement)
    }

    override fun onViewCreated(contentView: View) {
        findViewById<TextView>(R.id.tvContent).run {

            val spanPre = context.getString(R.string.agreement_start)
            val spanName = context.getString(R.string.login_user_agreement)
            val spanAnd = context.getString(R.string.and)
            val spanPol = context.getString(R.string.login_privacy_policy)
            val spanSuf = context.getString(R.string.agreement_end)

            // Without LinkMovementMethod the ClickableSpans would never receive taps.
            movementMethod = LinkMovementMethod.getInstance();
            //去掉点击事件后的高亮

            highlightColor = ContextCompat.getColor(context, R.color.transparent)
            text = SpannedString(SpannableStringBuilder().run {
                // append returns the builder, so length minus the piece's length is the start of
                // the text just added.
                append(spanPre).setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.B33)),
                    length - spanPre.length,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Tapping the policy text opens WebViewActivity with 2.
                this.append(spanPol).setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        WebViewActivity.startActivity(context, 2)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        //可以更改样式，比如颜色、是否加下划线
                        ds.isUnderlineText = false
                    }
                }, spanPre.length, spanPre.length + spanPol.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Overrides the link color with 8D1212, since updateDrawState only removes the
                // underline.
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_8D1212)),
                    length - spanPol.length,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                this.append(spanAnd).setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.B33)),
                    length - spanAnd.length,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Tapping the agreement-name text opens WebViewActivity with 1.
                this.append(spanName).setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        WebViewActivity.startActivity(context, 1)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        //可以更改样式，比如颜色、是否加下划线
                        ds.isUnderlineText = false
                    }
                }, spanPre.length + spanPol.length + spanAnd.length, spanPre.length + spanPol.length + spanAnd.length + spanName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_8D1212)),
                    length - spanName.length,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                this.append(spanSuf).setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.B33)),
                    length - spanSuf.length,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // The builder is wrapped in SpannedString, so the TextView receives a fixed copy
                // of the styled text.
                this
            })
        }

        findViewById<View>(R.id.btnCancel).setOnClickListener {
            // Cancel reports 0 and Yes reports 1. The callback runs before dismiss.
            confirm.invoke(0)
            dismiss()
        }
        findViewById<View>(R.id.btnYes).setOnClickListener {
            confirm.invoke(1)
            dismiss()
        }
    }

    /**
     * Init blocks run in the order they are declared, so this runs after the content view is set.
     */
    init {
        setBackPressEnable(false)
        setOutSideDismiss(false)
    }
}
