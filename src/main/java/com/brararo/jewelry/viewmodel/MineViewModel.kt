/*
 * Drives user-account requests: loading and editing personal info, liked goods, support contacts,
 * system messages, verification codes, password reset, phone and WeChat binding, and update
 * checks. Each public method builds a request from its arguments, runs it through applySchedulers,
 * and writes the reply into a LiveData that the UI observes. Some calls depend on earlier ones.
 * bindMobile reads the ticket that sendCode left in codeTicketLiveData, and subscribeWeChatBind
 * must already be running when a ThirdLoginEvent is posted, or that event is missed. Several
 * unrelated calls report into the same editInfoData.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData

import com.blankj.utilcode.util.AppUtils
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.bus.ThirdLoginEvent
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.entity.Update
import com.brararo.jewelry.entity.Upload
import com.brararo.jewelry.entity.login.SendCode
import com.brararo.jewelry.entity.mine.Custom
import com.brararo.jewelry.entity.mine.MineData
import com.brararo.jewelry.entity.mine.NewsData
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.MineApi
import com.brararo.jewelry.net.base.Response

import io.reactivex.rxjava3.core.Observable

/**
 * Every request below is subscribed at once and its Disposable goes into disposes. Results
 * land in one LiveData per call, and errors go to handleThrowable.
 */
class MineViewModel : BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    val myInfoData = MutableLiveData<MineData>()
    /**
     * Written by editMyInfo, multiUnlike, forgetPasswd and bindMobile alike, so an observer learns
     * only whether the latest of these requests succeeded, not which request it was.
     */
    val editInfoData = MutableLiveData<Boolean>()
    val myLikeListData = MutableLiveData<List<Goods>>()
    val listLiveData = MutableLiveData<List<Goods>>()
    val contactLiveData = MutableLiveData<List<Custom>>()
    /**
     * Holds the latest SendCode from a successful sendCode. bindMobile reads its ticket, so a code
     * has to be sent before binding.
     */
    val codeTicketLiveData = MutableLiveData<SendCode>()
    val newsData = MutableLiveData<List<NewsData>>()
    val newsInfoData = MutableLiveData<NewsData>()
    val bindLiveData= MutableLiveData<Boolean>()
    val premisesPermitsLiveData = MutableLiveData<Upload>()
    val updateLiveData = MutableLiveData<Update>()
    val updateSuccessLiveData = MutableLiveData<Boolean>()

    /**
     * 获取验证码
     */

    fun sendCode(scene: String, mobile: String) {
        val disposable = ApiFactory.create(MineApi::class.java)
            .sendCode(scene, mobile)
            .compose(applySchedulers())
            .subscribe({ response ->
                codeTicketLiveData.value = response.data
                // The countdown starts only after the server answers, so a failed send leaves no
                // countdown running.
                countdownStart(60)
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    fun uploadPremises(list: List<String>) {
        val disposable = uploadImages(list)
            .compose(applySchedulers())
            .subscribe({ response ->
                premisesPermitsLiveData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 获取个人信息
     */
    fun getMyInfo() {
        val disposable = ApiFactory.create(MineApi::class.java)
            .getMyInfo()
            .compose(applySchedulers())
            .subscribe({ response ->
                myInfoData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 编辑个人信息
     */
    fun editMyInfo(mineData: MineData?) {
        // Only fields that are set are sent. A null mineData, or one with neither uploadAvatar nor
        // nickname, yields an empty map. For example, a nickname with no uploadAvatar sends only
        // the nickname key.
        val map = mutableMapOf<String, String>()
        mineData?.uploadAvatar?.let { map.put("avatar", it) }
        mineData?.nickname?.let { map.put("nickname", it) }
        val disposable = ApiFactory.create(MineApi::class.java)
            .editMyInfo(map)
            .compose(applySchedulers())
            .subscribe({ result ->
                editInfoData.value = result.isSuccess
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 获取我喜欢的产品列表
     */
    fun getMyLikeList() {
        val disposable = ApiFactory.create(MineApi::class.java)
            .getMyLikeList()
            .compose(applySchedulers())
            .subscribe({ response ->
                myLikeListData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 批量取消我喜欢
     */
    fun multiUnlike(ids: String) {
        // All ids travel in one form value, so the caller passes them already joined into a single
        // string.
        val map = mapOf("ids" to ids)
        val disposable = ApiFactory.create(MineApi::class.java)
            .multiUnlike(map)
            .compose(applySchedulers())
            .subscribe({ result ->
                editInfoData.value = result.isSuccess
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 获取联系客服信息
     */
    fun getContact() {
        val disposable = ApiFactory.create(MineApi::class.java)
            .getContact()
            .compose(applySchedulers())
            .subscribe({ response ->
                contactLiveData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 忘记密码
     */
    fun forgetPasswd(mobile: String, code: String, password: String, ticket: String) {
        // Here the ticket comes from the caller, unlike bindMobile, which reads it from
        // codeTicketLiveData.
        val map = mapOf(
            "mobile" to mobile,
            "code" to code,
            "password" to password,
            "ticket" to ticket
        )
        val disposable = ApiFactory.create(MineApi::class.java)
            .forgetPasswd(map)
            .compose(applySchedulers())
            .subscribe({ result ->
                editInfoData.value = result.isSuccess
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 绑定手机号
     */
    fun bindMobile(mobile: String, code: String) {
        // The ticket comes from the last successful sendCode. Without one, codeTicket is null and
        // `null.toString()` sends the text "null".
        val codeTicket = codeTicketLiveData.value
        val map = mapOf(
            "mobile" to mobile,
            "code" to code,
            "ticket" to codeTicket?.ticket.toString()
        )
        val disposable = ApiFactory.create(MineApi::class.java)
            .bindMobile(map)
            .compose(applySchedulers())
            .subscribe({ result ->
                editInfoData.value = result.isSuccess
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 我的系统消息列表
     */
    fun getMySysMsg() {
        val disposable = ApiFactory.create(MineApi::class.java)
            .getMySysMsg()
            .compose(applySchedulers())
            .subscribe({ response ->
                newsData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 读取系统信息
     */
    fun readSysMsg(sysmsg_id: Int) {
        val map = mapOf("sysmsg_id" to sysmsg_id)

        val disposable = ApiFactory.create(MineApi::class.java)
            .readSysMsg(map)
            .compose(applySchedulers())
            .subscribe({ response ->
                newsInfoData.value = response.data
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     * 绑定微信
     */
    fun subscribeWeChatBind() {
        // Listens to every ThirdLoginEvent posted on RxBus for as long as the Disposable lives,
        // and turns each successful login code into a bindWeChat request. Because of flatMap,
        // requests from several events can be in flight at once.
        val disposable = RxBus.toObservable(ThirdLoginEvent::class.java)
            .flatMap {
                // An error from bindWeChat is reported here and ends only this bind, so later login
                // events are still bound.
                if (it.success) {
                    ApiFactory.create(MineApi::class.java)
                        .bindWeChat(it.code)
                        .compose(applySchedulers())
                        .onErrorResumeNext { e ->
                            handleThrowable(e)
                            // empty() emits nothing and completes, so the subscriber below neither
                            // sets bindLiveData nor stops listening.
                            Observable.empty()
                        }
                } else {
                    // A failed login becomes a plain Response with code 404 instead of an error,
                    // so the outer stream keeps listening. The cast gives this branch the same
                    // element type as the bindWeChat branch.
                    Observable.just((Response(null) as Response<MineData>).apply {
                        code = 404
                    })
                }
            }.compose(applySchedulers())
            .subscribe({ result ->
                if(result.isSuccess) bindLiveData.value = true
            }, { e ->
                handleThrowable(e)
            })
        disposes.add(disposable)
    }

    /**
     *检查更新
     */
    fun version() {
        val disposable = ApiFactory.create(MineApi::class.java)
            .version("1")
            .compose(applySchedulers())
            .subscribe({ response ->
                response.data.version_code?.let {
                    // version_code is parsed as an Int and compared with the installed version
                    // code. For example, 12 against 10 posts the Update to updateLiveData, while
                    // 10 against 10 posts true to updateSuccessLiveData. A null version_code posts
                    // neither. Errors here are only printed, not passed to handleThrowable.
                    if (it.toInt() > AppUtils.getAppVersionCode()) {
                        updateLiveData.value = response.data
                    } else {
                        updateSuccessLiveData.value = true
                    }
                }
            }, { e ->
                e.printStackTrace()
            })
        disposes.add(disposable)
    }

}
