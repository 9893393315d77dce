/*
 * Inflates a title bar with a left icon, a centred title and right text, and sets them up from the
 * TitleBar XML attributes. The left icon closes the hosting activity unless setLeftClickListener
 * replaces that listener. The right text hides itself whenever it is empty.
 */
package com.brararo.jewelry.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.brararo.jewelry.R

/**
 * 标题栏：左侧返回（默认关闭所在页面）、居中标题、右侧文字
 */
class TitleBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val ivLeft: ImageView
    private val tvTitle: TextView
    private val tvRight: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this, true)
        ivLeft = findViewById(R.id.tbLeft)
        tvTitle = findViewById(R.id.tbTitle)
        tvRight = findViewById(R.id.tbRight)
        // The attribute array is recycled after reading, so every value must be read inside this
        // block.
        context.obtainStyledAttributes(attrs, R.styleable.TitleBar).apply {
            tvTitle.text = getString(R.styleable.TitleBar_tb_title)
            getString(R.styleable.TitleBar_tb_rightText)?.let { setRightTextContent(it) }
            // The left icon is shown unless tb_showLeft is set to false.
            showLeft(getBoolean(R.styleable.TitleBar_tb_showLeft, true))
            if (hasValue(R.styleable.TitleBar_tb_leftIcon)) {
                ivLeft.setImageDrawable(getDrawable(R.styleable.TitleBar_tb_leftIcon))
            }
            recycle()
        }
        // Works only when the view's context is an Activity; in any other context the click does
        // nothing.
        ivLeft.setOnClickListener { (context as? Activity)?.finish() }
    }

    fun setTitleTextContent(title: CharSequence?) {
        tvTitle.text = title
    }

    fun setRightTextContent(text: CharSequence?) {
        tvRight.text = text
        // Null or empty text hides the right view entirely instead of leaving blank space.
        tvRight.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setLeftIcon(@DrawableRes resId: Int) = apply { ivLeft.setImageResource(resId) }

    fun showLeft(show: Boolean) {
        ivLeft.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setLeftClickListener(listener: OnClickListener) {
        ivLeft.setOnClickListener(listener)
    }

    fun setRightClickListener(listener: OnClickListener) {
        tvRight.setOnClickListener(listener)
    }
}
