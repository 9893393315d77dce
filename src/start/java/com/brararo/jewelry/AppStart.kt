package com.brararo.jewelry

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.brararo.jewelry.entity.CityData
import com.brararo.jewelry.stub.ShopServer
import com.brararo.jewelry.utils.setCityData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric: the shop stand-in on this machine, the stored city pointing the app at it,
 * then the Application and the manifest's launcher activity.
 * Prints the texts on the screen it shows and saves a PNG of it (target/start.png).
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppStart {

    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        context.setCityData(CityData(1, "上海市", ShopServer().start()))
        // Android creates the manifest's content providers before the first activity; Robolectric leaves that to us.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<Activity>, launch
        ).setup().get()
        repeat(40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ==")
        printTexts(root)
        shadowOf(context as android.app.Application).latestPopupWindow?.takeIf { it.isShowing }?.let {
            println("== popup ==")
            printTexts(it.contentView)
        }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
