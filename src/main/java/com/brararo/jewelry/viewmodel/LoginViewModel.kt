/*
 * Runs the login flow: each public method sends one LoginApi request, passes it through
 * applySchedulers, and reports the result through LiveData or handleThrowable, with each
 * subscription added to disposes. Code login and phone binding rely on shared state, so the caller
 * must set mobile, and sendCode must have stored a ticket in codeTicketLiveData first. Every path
 * that yields a user ends in loginSuccess, which saves the token and user info and picks the next
 * step. The follow-up steps patch the saved user and call loginSuccess again, so the flow moves on
 * until it reaches JUMP_HOME.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.R
import com.brararo.jewelry.app.Application
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.bus.ThirdLoginEvent
import com.brararo.jewelry.entity.login.SendCode
import com.brararo.jewelry.entity.login.UserInfo
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.module.login.LoginTypeActivity
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.LoginApi
import com.brararo.jewelry.net.base.Response
import com.brararo.jewelry.utils.getUserInfo
import com.brararo.jewelry.utils.setToken
import com.brararo.jewelry.utils.setUserInfo
import io.reactivex.rxjava3.core.Observable

/**
 * Next-step codes posted to loginSuccessLiveData; loginSuccess tests their conditions in order,
 * binding the mobile first, then the password, then the invite code.
 */
const val JUMP_BIND_MOBILE = 1

const val JUMP_SET_PASSWORD = 2

const val JUMP_SET_INVITE = 3

const val JUMP_HOME = 4

class LoginViewModel : BaseViewModel() {

    /**
     * Only forgetPassword uses this instance; the other methods build their own LoginApi through
     * ApiFactory on each call.
     */
    private val api: LoginApi = ApiFactory.create(LoginApi::class.java)
    val pageLiveData: MutableLiveData<LoginTypeActivity.Type> = MutableLiveData()

    val codeTicketLiveData = MutableLiveData<SendCode>() // 发送验证码成功时的验证信息

    val loginSuccessLiveData = MutableLiveData<Int>() // 登录成功返回用户信息之后，再跳到下一步的页面类型 JUMP_HOME 表示跳转到首页

    val agreementLiveData = MutableLiveData<String>() // 《会员协议和规则》

    val privacyLiveData = MutableLiveData<String>() // 《隐私协议》

    val resetLiveData = MutableLiveData<Boolean>() // 重设密码成功

    var mobile: String? = null // 当前输入的手机号码

    /**
     * 验证码登录
     * @param code 验证码
     */
    fun codeLogin(code: String) {
        // Reads mobile and the ticket from the last successful sendCode; if either is missing, an
        // empty string is sent instead.
        val params = mapOf(
            "login_type" to "2",
            "mobile" to (mobile ?: ""),
            "code" to code,
            "ticket" to (codeTicketLiveData.value?.ticket ?: "")
        )
        val disposable = ApiFactory.create(LoginApi::class.java)
            .login(params)
            .compose(applySchedulers())
            .subscribe({
                loginSuccess(it.data)
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 账号密码登录
     * @param mobile 手机号
     * @param password 密码
     */
    fun accountLogin(mobile: String, password: String) {
        val params = mapOf(
            "login_type" to "1",
            "mobile" to mobile,
            "password" to password
        )
        val disposable = ApiFactory.create(LoginApi::class.java)
            .login(params)
            .compose(applySchedulers())
            .subscribe({
                loginSuccess(it.data)
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 一键登录
     * @param token 一键登录 token
     * @param opToken 一键登录 opToken
     * @param operator 运营商
     */
    fun oneKeyLogin(token: String, opToken: String, operator: String) {
        val params = mapOf(
            "login_type" to "4",
            "token" to token,
            "opToken" to opToken,
            "operator" to operator,
            "md5" to ""
        )
        val disposable = ApiFactory.create(LoginApi::class.java)
            .login(params)
            .compose(applySchedulers())
            .subscribe({
                loginSuccess(it.data)
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 发送验证码
     * @param scene 场景
     * @param mobile 手机号码
     */
    fun sendCode(scene: String, mobile: String) {
        val disposable = ApiFactory.create(LoginApi::class.java)
            .sendCode(scene, mobile)
            .compose(applySchedulers())
            .subscribe({
                codeTicketLiveData.value = it.data
                // The ticket is stored before countdownStart(60), so a code entered during the
                // countdown is sent with this ticket.
                countdownStart(60)
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 设置密码
     * @param password 密码
     */
    fun setPassword(password: String) {
        val disposable = ApiFactory.create(LoginApi::class.java)
            .setPassword(password)
            .compose(applySchedulers())
            .subscribe({
                // Clears both password flags on the saved user so loginSuccess no longer picks
                // JUMP_SET_PASSWORD; if no user is saved, nothing is posted and the page gets no
                // next step.
                val userInfo = Application.instance.getUserInfo()
                if (userInfo != null) {
                    userInfo.is_first_login_set_pass = "0"
                    userInfo.is_need_set_pass = "0"
                    loginSuccess(userInfo)
                }
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 绑定手机号码
     * @param code 验证码
     */
    fun bindMobile(code: String) {
        // Uses the same mobile and ticket state as codeLogin, so sendCode must succeed for this
        // number first.
        val disposable = ApiFactory.create(LoginApi::class.java)
            .bindMobile(mobile ?: "", code, codeTicketLiveData.value?.ticket ?: "")
            .compose(applySchedulers())
            .subscribe({
                val userInfo = Application.instance.getUserInfo()
                if (userInfo != null) {
                    // Copies the bound number onto the saved user so the JUMP_BIND_MOBILE branch
                    // is skipped; if mobile is still null, loginSuccess asks for binding again.
                    userInfo.mobile = mobile
                    loginSuccess(userInfo)
                }
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 绑定邀请码
     * @param inviteCode 邀请码
     */
    fun bindInviteCode(inviteCode: String, cityId: String) {
        val disposable = ApiFactory.create(LoginApi::class.java)
            .bindInvite(inviteCode, cityId)
            .compose(applySchedulers())
            .subscribe({
                val userInfo = Application.instance.getUserInfo()
                if (userInfo != null) {
                    // Saving the code clears the JUMP_SET_INVITE condition; a blank inviteCode
                    // would route back to the invite step.
                    userInfo.first_login_invite = inviteCode
                    loginSuccess(userInfo)
                }
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 《会员协议和规则》
     */
    fun userAgreement() {
        val disposable = ApiFactory.create(LoginApi::class.java)
            .userAgreement()
            .compose(applySchedulers())
            .subscribe({
                agreementLiveData.value = it.data.res
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 订阅微信登录事件
     */
    fun subscribeWeChatLogin() {
        // Stays subscribed to the bus for every ThirdLoginEvent. Each successful event starts its
        // own weChatLogin request, and flatMap lets overlapping requests run side by side.
        val disposable = RxBus.toObservable(ThirdLoginEvent::class.java)
            .flatMap {
                val observable: Observable<Response<UserInfo>>
                if (it.success) {
                    loadingLiveData.value = Application.instance.getString(R.string.login_wx)
                    // A failed request is reported here and ends only this login, so the bus
                    // subscription keeps running.
                    observable = ApiFactory.create(LoginApi::class.java)
                        .weChatLogin(it.code)
                        .compose(applySchedulers())
                        .onErrorResumeNext { e ->
                            handleThrowable(e)
                            loadingLiveData.value = null
                            Observable.empty()
                        }
                } else {
                    loadingLiveData.value = null
                    // A failed event emits a response whose data is null, so the subscriber below
                    // skips loginSuccess, and the loading text has already been cleared.
                    val response = Response(null) as Response<UserInfo>
                    response.code = 404
                    observable = Observable.just(response)
                }
                observable
            }
            .compose(applySchedulers())
            .subscribe({
                // Responses with null data reach this point only from the failed-event branch, and
                // they are dropped here.
                if (it.data != null) {
                    loginSuccess(it.data)
                }
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * Takes the code and ticket from the SendCode it is given rather than from codeTicketLiveData.
     * It only signals resetLiveData and stores no token, so the user still has to log in
     * afterwards.
     */
    fun forgetPassword(mobile: String, password: String, ticket: SendCode) {
        val disposable = api.forgetPassword(
            mobile,
            password,
            ticket.code ?: "",
            ticket.ticket ?: ""
        ).compose(applySchedulers())
            .subscribe({
                resetLiveData.value = true
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * type is passed unchanged to getConfig, and the returned value is posted as the privacy text.
     */
    fun getPrivacy(type: String) {
        val disposable = ApiFactory.create(LoginApi::class.java)
            .getConfig(type)
            .compose(applySchedulers())
            .subscribe({
                privacyLiveData.value = it.data.value
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * Saves the token and user info before posting the next step, so the follow-up methods can
     * read the user back through getUserInfo. The first matching condition wins. For example, a
     * user with a blank mobile and is_first_login_set_pass "1" gets JUMP_BIND_MOBILE; after
     * bindMobile fills the number, the next call gives JUMP_SET_PASSWORD.
     */
    private fun loginSuccess(userInfo: UserInfo) {
        Application.instance.setToken(userInfo.token)
        Application.instance.setUserInfo(userInfo)
        // 根据用户信息决定下一步跳转的页面
        when {
            userInfo.mobile.isNullOrBlank() -> loginSuccessLiveData.value = JUMP_BIND_MOBILE
            // Only the string "1" sends the user to set a password; any other value, including
            // null, falls through to the invite check.
            userInfo.is_first_login_set_pass == "1" -> loginSuccessLiveData.value =
                JUMP_SET_PASSWORD
            userInfo.first_login_invite.isNullOrBlank() -> loginSuccessLiveData.value =
                JUMP_SET_INVITE
            else -> loginSuccessLiveData.value = JUMP_HOME
        }
    }
}
