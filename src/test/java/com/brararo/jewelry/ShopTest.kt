package com.brararo.jewelry

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brararo.jewelry.entity.CityData
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.LoginApi
import com.brararo.jewelry.stub.ShopServer
import com.brararo.jewelry.utils.setCityData
import com.brararo.jewelry.utils.setToken
import com.brararo.jewelry.utils.setUserInfo
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import razerdp.basepopup.BasePopupInitializer
import razerdp.basepopup.BasePopupSDK

/**
 * Base of the job tests: one shop stand-in on this machine for the test JVM, reset before each test, and the
 * stored city pointing the app at it (Constant.baseUrl reads the stored city's domain once).
 */
@RunWith(RobolectricTestRunner::class)
abstract class ShopTest {

    companion object {
        val server: ShopServer by lazy { ShopServer().apply { start() } }
    }

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAppAtServer() {
        server.reset()
        app.setCityData(CityData(1, "上海市", server.url))
    }

    /** Android creates the manifest's content providers (BasePopup initialises in one) for each app; Robolectric does not. */
    @Before
    fun createProviders() {
        BasePopupSDK::class.java.getDeclaredField("mApplicationContext").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(BasePopupInitializer::class.java)
    }

    /** Logs a seeded or new user in through the app's own API, storing token and user as the app does. */
    fun login(mobile: String = "13900000000", password: String = "12345678") {
        val info = ApiFactory.create(LoginApi::class.java)
            .login(mapOf("login_type" to "1", "mobile" to mobile, "password" to password)).blockingFirst().data
        app.setToken(info.token)
        app.setUserInfo(info)
    }

    /** Runs the main looper, letting the io threads answer, until [done] holds. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private val shown = mutableListOf<ActivityController<*>>()

    fun <T : Activity> controller(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().also { shown += it }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T = controller(cls, intent).get()

    /** Robolectric keeps the activities a test starts attached into later tests: closing them ends their view models' bus subscriptions. */
    @After
    fun closeScreens() {
        shown.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    /** The activity the app started last from [from], created and shown. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == cls.name) { "started ${intent.component?.className}" }
        return launch(cls, intent)
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.type(id: Int, text: String) {
        findViewById<TextView>(id).text = text
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
