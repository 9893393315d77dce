/*
 * Callback pair that CommonDialog invokes from its confirm and cancel buttons.
 */
package com.brararo.jewelry.popup

/**
 * dialog提交/取消接口
 */
interface DialogListener {
    fun submit()
    fun cancel()
}
