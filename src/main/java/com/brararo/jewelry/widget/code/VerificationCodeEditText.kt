/*
 * Draws a six-box code input over an EditText whose own text is invisible. Input is capped at six
 * characters and the caret is kept at the end. onDraw paints one rounded box per position, centres
 * each typed character in its box and highlights the box where the next character goes. Every text
 * change is passed to the listener, and reaching six characters also fires onInputCompleted.
 */
package com.brararo.jewelry.widget.code

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.brararo.jewelry.utils.px

/**
 * 每格一个字符的验证码输入框
 */
class VerificationCodeEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), VerificationAction {

    private var listener: VerificationAction.OnVerificationCodeChangedListener? = null

    /**
     * Read before init makes the text transparent, so the boxes and digits keep the original text
     * color.
     */
    private val codeColor = currentTextColor

    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.px.toFloat()
    }

    private val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = codeColor
        textSize = this@VerificationCodeEditText.textSize
    }

    private val box = RectF()

    val result: String
        get() = text?.toString() ?: ""

    init {
        filters = arrayOf(InputFilter.LengthFilter(FIGURES))
        isCursorVisible = false
        background = null
        setTextColor(Color.TRANSPARENT)
    }

    override fun setOnVerificationCodeChangedListener(listener: VerificationAction.OnVerificationCodeChangedListener?) {
        this.listener = listener
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        listener?.onVerCodeChanged(text, start, lengthBefore, lengthAfter)
        // Fires on any change that leaves six characters, not only on the last keystroke.
        if (text?.length == FIGURES) {
            listener?.onInputCompleted(text)
        }
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // 光标始终在末尾
        val length = text?.length ?: return
        if (selStart != length || selEnd != length) {
            setSelection(length)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val gap = 8.px
        // Splits the width left after five gaps evenly. With a 600 px width and a 24 px gap, each
        // box is (600 - 120) / 6 = 80 px.
        val boxWidth = (width - gap * (FIGURES - 1)) / FIGURES.toFloat()
        val code = result
        // Shifts by the midpoint of ascent and descent, so the characters sit centred vertically.
        val baseline = height / 2f - (codePaint.ascent() + codePaint.descent()) / 2
        for (i in 0 until FIGURES) {
            val left = i * (boxWidth + gap)
            box.set(left, 0f, left + boxWidth, height.toFloat())
            box.inset(boxPaint.strokeWidth / 2, boxPaint.strokeWidth / 2)
            // The box at index code.length is the next one to fill and is drawn in the text color.
            // Once all six are filled, no box is highlighted.
            boxPaint.color = if (i == code.length) codeColor else Color.LTGRAY
            canvas.drawRoundRect(box, 4.px.toFloat(), 4.px.toFloat(), boxPaint)
            if (i < code.length) {
                canvas.drawText(code, i, i + 1, box.centerX(), baseline, codePaint)
            }
        }
    }

    companion object {
        private const val FIGURES = 6
    }
}
