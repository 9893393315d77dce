/*
 * Collects small app-wide helpers: toasts that can be raised from any thread, intent flag
 * shortcuts, amount formatting, dp conversion, a divider for vertical lists, clipboard copy and
 * paste, WebView setup and a lookup of the device's IPv4 address. toast uses the context from
 * Application.instance, so it needs no caller context but depends on that instance being set.
 */
package com.brararo.jewelry.utils

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.brararo.jewelry.app.Application
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.NumberFormat

/**
 * 可在任意线程调用
 */
fun toast(text: CharSequence?) {
    val show = Runnable { Toast.makeText(Application.instance, text, Toast.LENGTH_SHORT).show() }
    // Off the main thread, the toast is posted to the main looper, because a Toast needs a thread
    // with a running Looper.
    if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
}

fun toast(@StringRes resId: Int) = toast(Application.instance.getString(resId))

fun Intent.singleTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

fun Intent.clearTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

/**
 * 回到已有的页面并关闭其上的页面
 */
fun Intent.single(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

/**
 * 按 format 格式化金额，不是数字时原样返回
 */
fun String.currency(format: NumberFormat): String = toBigDecimalOrNull()?.let { format.format(it) } ?: this

/**
 * Converts dp to px with the system display metrics and truncates the result. At a density of
 * 2.75, 8.px gives 22.
 */
val Int.px get() = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, toFloat(), Resources.getSystem().displayMetrics
).toInt()

val Context.screenWidth get() = resources.displayMetrics.widthPixels

/**
 * 列表分割线，height 单位 dp，左右边距单位 dp
 */
fun Context.getDividerDecoration(@ColorRes color: Int, height: Float, marginLeft: Int, marginRight: Int) =
    DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
        val line = GradientDrawable().apply {
            setColor(ContextCompat.getColor(this@getDividerDecoration, color))
            // The height in dp is converted to px and kept at 1 or more. A 0.3 dp line at density
            // 2 gives 0.6 px, which truncates to 0, so it is raised to one pixel.
            setSize(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, resources.displayMetrics).toInt().coerceAtLeast(1))
        }
        // The side margins are given in dp and converted with px, which keeps the line short of
        // both edges.
        setDrawable(InsetDrawable(line, marginLeft.px, 0, marginRight.px, 0))
    }

fun Context.clipData(text: CharSequence) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
    // Every copy confirms itself with a toast.
    toast("复制成功")
}

/**
 * Returns the first clip item as text, or an empty string when the clipboard holds nothing.
 */
fun Context.pasteData(): String =
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""

@SuppressLint("SetJavaScriptEnabled")
fun WebView.init() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // A plain WebViewClient keeps followed links inside this WebView instead of handing them to a
    // browser.
    webViewClient = WebViewClient()
}

/**
 * 本机 IPv4 地址，没有时为空串
 */
val ipAddress: String
    get() = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: ""
