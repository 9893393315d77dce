/*
 * Robolectric tests of the first-start agreement popup and of login by SMS, password, WeChat and
 * one-key, plus mobile binding, password reset and back handling. Screens are built through
 * start(), which records each controller. close() destroys them in reverse order and resets the
 * RxJava plugins after every test. opened() takes intents from the app's started-activity queue
 * until one targets the wanted class, then starts that class with that intent, so a flow continues
 * through real screens. The SMS test swaps the computation scheduler for a TestScheduler to drive
 * the resend countdown by hand.
 */
package com.brararo.jewelry.login

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brararo.jewelry.R
import com.brararo.jewelry.ShopTest
import com.brararo.jewelry.config.COMMON_INFO
import com.brararo.jewelry.config.COMMON_KEY
import com.brararo.jewelry.module.login.*
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.LoginApi
import com.brararo.jewelry.utils.getToken
import com.brararo.jewelry.utils.setToken
import com.brararo.jewelry.utils.setUserInfo
import com.brararo.jewelry.viewmodel.LoginViewModel
import com.brararo.jewelry.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

class LoginTest : ShopTest() {

    /**
     * A mobile number used in the new-user flows. dropLast(1) turns it into a 10-digit number that
     * must keep sending disabled.
     */
    private val m = "13912345678"

    /**
     * Controllers in the order their screens were started.
     */
    private val shown = mutableListOf<ActivityController<*>>()

    /** Destroyed after the test, so no login view model stays subscribed to RxBus for later tests. */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().also { shown += it }.get()

    @After
    fun close() {
        // Later screens are destroyed before the ones that opened them. The reset removes the
        // TestScheduler handler so later tests use the normal schedulers.
        shown.reversed().forEach { it.pause().stop().destroy() }
        RxJavaPlugins.reset()
    }

    private fun <T : Activity> opened(cls: Class<T>): T {
        var intent: Intent? = null
        // nextStartedActivity removes each intent it returns, so intents for other classes found
        // during the search are dropped. generateSequence stops at the first null, which means the
        // queue is empty.
        waitFor { intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; intent != null }
        return start(cls, intent)
    }

    private fun noneStarted() = assertNull(shadowOf(app).nextStartedActivity)

    private fun Activity.enabled(id: Int) = findViewById<View>(id).isEnabled

    private fun Activity.page(cls: Class<*>) = (this as AppCompatActivity).supportFragmentManager.fragments.single { cls.isInstance(it) }

    /**
     * Returns an empty string when no data has been loaded yet, so a contains check keeps waiting
     * instead of throwing.
     */
    private fun html(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL?.data.orEmpty()

    /**
     * Null when no popup exists or the latest one has been dismissed.
     */
    private fun popup() = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView

    @Test
    fun firstStartAgreementLinksAgreeAndCancel() {
        val main = start(MainActivity::class.java)
        waitFor { popup()?.findViewById<View>(R.id.btnYes) != null }
        val content = popup()!!.findViewById<TextView>(R.id.tvContent)
        val text = content.text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        // The agreement text has exactly two links. Each one opens WebViewActivity, titled with
        // the link's own words, and loads either the privacy policy or the member agreement HTML.
        assertEquals(2, links.size)
        links.forEach {
            it.onClick(content)
            val page = opened(WebViewActivity::class.java)
            val word = text.substring(text.getSpanStart(it), text.getSpanEnd(it))
            assertEquals(word, page.text(R.id.tbTitle))
            waitFor { html(page).contains(if (word == app.getString(R.string.login_privacy_policy)) "<h3>隐私政策" else "<h3>会员协议") }
        }
        popup()!!.findViewById<View>(R.id.btnYes).performClick()
        waitFor { popup() == null }
        assertFalse(main.isFinishing)
        // A second start after agreeing shows no popup. Clearing the COMMON_INFO preferences
        // brings the popup back, and Cancel finishes the screen.
        start(MainActivity::class.java)
        waitFor { true }
        assertNull(popup()?.findViewById(R.id.btnYes))
        app.getSharedPreferences(COMMON_INFO, Context.MODE_PRIVATE).edit().clear().commit()
        val again = start(MainActivity::class.java)
        waitFor { popup()?.findViewById<View>(R.id.btnCancel) != null }
        popup()!!.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun callNeedingLoginOpensLogin() {
        // Stores the accepted-agreement flag so no popup covers the page. Opening the cart tab
        // without a token then leads to LoginTypeActivity.
        app.getSharedPreferences(COMMON_INFO, Context.MODE_PRIVATE).edit().putBoolean(COMMON_KEY, true).commit()
        start(MainActivity::class.java).click(R.id.tvCart)
        opened(LoginTypeActivity::class.java)
    }

    @Test
    fun smsLoginWrongCodeResendAndRoute() {
        val clock = TestScheduler()
        // Computation timers now run only when the test triggers or advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val login = start(LoginTypeActivity::class.java)
        login.type(R.id.etMobile, m.dropLast(1))
        assertFalse(login.enabled(R.id.btnSendCode))
        login.type(R.id.etMobile, m)
        login.click(R.id.btnSendCode)
        val code = opened(InputVerifyCodeActivity::class.java)
        val sent = code.findViewById<TextView>(R.id.tvSendMobile).text as Spanned
        // The gray span covers characters 5 to 16: the prefix "已发送至：" has 5 characters, and the
        // 11-digit number ends at index 16.
        assertEquals(listOf("已发送至：$m", 5, 16, 0xFFB3B3B3.toInt()), sent.getSpans(0, sent.length, ForegroundColorSpan::class.java).single()
            .let { listOf(sent.toString(), sent.getSpanStart(it), sent.getSpanEnd(it), it.foregroundColor) })
        // triggerActions runs the countdown's first step, which disables resending.
        waitFor { clock.triggerActions(); !code.enabled(R.id.tvCountDown) }
        val first = server.smsCode(m)!!
        // Enters a code that surely differs from the one sent. A wrong code shows a toast and
        // opens no screen.
        code.type(R.id.edtCode, if (first == "000000") "111111" else "000000")
        waitFor { toast() == "验证码错误" }
        noneStarted()
        // Advancing 60 seconds ends the countdown, and resending becomes possible again.
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        waitFor { code.enabled(R.id.tvCountDown) }
        code.click(R.id.tvCountDown)
        waitFor { server.smsCode(m) != first }
        waitFor { clock.triggerActions(); !code.enabled(R.id.tvCountDown) }
        // The right code logs the new user in, stores the token, and opens SetPasswordActivity.
        code.type(R.id.edtCode, server.smsCode(m)!!)
        opened(SetPasswordActivity::class.java)
        assertEquals(server.user(m)!!.token, app.getToken())
    }

    @Test
    fun passwordLoginEnableRuleWrongPasswordAndHome() {
        val login = start(LoginTypeActivity::class.java)
        login.click(R.id.tvLoginAccount)
        val page = login.page(LoginAccountFragment::class.java).requireView()
        val mobile = page.findViewById<TextView>(R.id.etMobile)
        val password = page.findViewById<TextView>(R.id.etPassword)
        val button = page.findViewById<View>(R.id.btnLogin)
        // A 10-digit mobile number or an empty password keeps login disabled. A 7-character
        // password is enough to enable the button even though the server rejects it.
        mobile.text = "1390000000"
        password.text = "12345678"
        assertFalse(button.isEnabled)
        mobile.text = "13900000000"
        password.text = ""
        assertFalse(button.isEnabled)
        password.text = "1234567"
        assertTrue(button.isEnabled)
        button.performClick()
        waitFor { toast() == "手机号或密码错误" }
        noneStarted()
        assertNull(app.getToken())
        // After the failure, the correct password opens MainActivity and stores the server's
        // token.
        password.text = "12345678"
        button.performClick()
        opened(MainActivity::class.java)
        assertEquals(server.user("13900000000")!!.token, app.getToken())
    }

    @Test
    fun weChatAnswerLogsInRefusalChangesNothing() {
        val login = start(LoginTypeActivity::class.java)
        login.click(R.id.tvLoginWechat)
        val wx = start(WXEntryActivity::class.java)
        // onResp is called directly with made-up responses. A denied authorization starts nothing
        // and stores no token.
        wx.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        waitFor { true }
        noneStarted()
        assertNull(app.getToken())
        server.down = true
        wx.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx0" })
        waitFor { toast() == "系统繁忙，请稍后再试" }
        // After the failed call, the loading state is null rather than left showing.
        assertNull(login.viewModel.value.loadingLiveData.value)
        server.down = false
        wx.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx1" })
        // A successful code logs in the account the server creates with openid "wx-" plus the
        // code, then asks for a mobile number to bind.
        opened(BindMobileActivity::class.java)
        assertEquals(server.users.single { it.openid == "wx-wx1" }.token, app.getToken())
    }

    @Test
    fun bindMobileSetPasswordInviteCodeLeadHome() {
        // Logs in through the API directly and stores the token and user info, so
        // BindMobileActivity runs as a WeChat user.
        val info = ApiFactory.create(LoginApi::class.java).weChatLogin("wx2").blockingFirst().data
        app.setToken(info.token)
        app.setUserInfo(info)
        val bind = start(BindMobileActivity::class.java)
        bind.type(R.id.etMobile, m)
        bind.click(R.id.btnSendCode)
        opened(InputVerifyCodeActivity::class.java).type(R.id.edtCode, server.smsCode(m)!!)
        val set = opened(SetPasswordActivity::class.java)
        // Verifying the code moves the WeChat openid onto the account for m.
        assertEquals("wx-wx2", server.user(m)!!.openid)
        // A password needs at least 8 characters before Done is enabled.
        set.type(R.id.etPassword, "1234567")
        assertFalse(set.enabled(R.id.btnDone))
        set.type(R.id.etPassword, "12345678")
        set.click(R.id.btnDone)
        val invite = opened(InviteCodeActivity::class.java)
        assertEquals("12345678", server.user(m)!!.password)
        waitFor { invite.text(R.id.tvAgentHint).contains("邀请码") }
        // A 5-digit code keeps Confirm disabled. tvCopy pastes the 6-digit code from the
        // clipboard, which enables it.
        invite.type(R.id.etInviteCode, "88888")
        assertFalse(invite.enabled(R.id.btnConfirm))
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, "888888"))
        invite.click(R.id.tvCopy)
        assertTrue(invite.enabled(R.id.btnConfirm))
        invite.click(R.id.btnConfirm)
        opened(MainActivity::class.java)
        assertEquals("888888", server.user(m)!!.invite)
    }

    @Test
    fun forgotPasswordResetsAndReturnsToLogin() {
        val login = start(LoginTypeActivity::class.java)
        login.click(R.id.tvLoginAccount)
        login.page(LoginAccountFragment::class.java).requireView().findViewById<View>(R.id.tvForgetPassword).performClick()
        val forget = opened(ForgetPasswordActivity::class.java)
        forget.type(R.id.etMobile, "13900000000")
        forget.click(R.id.btnSendCode)
        opened(InputVerifyCodeActivity::class.java).type(R.id.edtCode, server.smsCode("13900000000")!!)
        val reset = opened(ResetPasswordActivity::class.java)
        // The reset password has the same 8-character minimum. Success returns to
        // LoginTypeActivity with the reset_success toast.
        reset.type(R.id.etPassword, "abcdefg")
        assertFalse(reset.enabled(R.id.btnDone))
        reset.type(R.id.etPassword, "abcdefgh")
        reset.click(R.id.btnDone)
        opened(LoginTypeActivity::class.java)
        assertEquals(app.getString(R.string.reset_success), toast())
        assertEquals("abcdefgh", server.user("13900000000")!!.password)
    }

    @Test
    fun backHandlingAndSkipLogin() {
        val login = start(LoginTypeActivity::class.java)
        login.click(R.id.tvLoginAccount)
        // Back on the account page returns to the mobile page. On the mobile page, the first back
        // only shows the exit hint and the second one finishes the screen.
        login.onBackPressed()
        waitFor { login.page(LoginMobileFragment::class.java).isVisible }
        assertFalse(login.page(LoginAccountFragment::class.java).isVisible)
        login.onBackPressed()
        assertEquals(app.getString(R.string.exit_hint), toast())
        assertFalse(login.isFinishing)
        login.onBackPressed()
        assertTrue(login.isFinishing)
        val skip = start(LoginTypeActivity::class.java)
        // The skip button opens MainActivity and finishes the login screen.
        skip.click(R.id.tbRight)
        opened(MainActivity::class.java)
        assertTrue(skip.isFinishing)
    }

    @Test
    fun oneKeyLoginRoutesByUserState() {
        val vm = LoginViewModel()
        fun route(): Int {
            // Clears the last result so the wait below sees this call's answer and not the
            // previous one.
            vm.loginSuccessLiveData.value = null
            vm.oneKeyLogin(m, "op", "CM")
            waitFor { vm.loginSuccessLiveData.value != null }
            assertEquals(server.user(m)!!.token, app.getToken())
            return vm.loginSuccessLiveData.value!!
        }
        // The route code grows as the user gains a password and then an invite code: 2 with
        // neither, 3 with a password only, 4 with both.
        assertEquals(2, route())
        server.user(m)!!.password = "12345678"
        assertEquals(3, route())
        server.user(m)!!.invite = "888888"
        assertEquals(4, route())
    }
}
