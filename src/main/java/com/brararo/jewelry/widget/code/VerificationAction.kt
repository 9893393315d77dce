/*
 * Defines the listener contract for a code input: a callback for each edit, plus a completion
 * callback once every position is filled.
 */
package com.brararo.jewelry.widget.code

/**
 * 验证码输入框
 */
interface VerificationAction {

    fun setOnVerificationCodeChangedListener(listener: OnVerificationCodeChangedListener?)

    interface OnVerificationCodeChangedListener {

        fun onVerCodeChanged(content: CharSequence?, start: Int, before: Int, count: Int)

        /**
         * 输满位数时回调
         */
        fun onInputCompleted(content: CharSequence?)
    }
}
