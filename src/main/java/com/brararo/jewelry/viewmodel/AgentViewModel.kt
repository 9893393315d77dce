/*
 * Drives the agent, sales-statistics, withdrawal and superior-agent screens by calling MineApi and
 * pushing each response into its own LiveData for the UI to observe. Every method follows one
 * pattern: build a parameter map, subscribe through applySchedulers, publish the result on success
 * or pass the error to handleThrowable, and keep the Disposable in disposes. The two paged lists
 * share one page counter, which only moves forward after a successful load. Withdrawal and proxy
 * state also arrive through RxBus once subscribeChange or subscribeProxyChange has been called, so
 * actions posted elsewhere reach the same LiveData.
 */
package com.brararo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.bus.ProxyEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.bus.WithdrawEvent
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.mine.Achievement
import com.brararo.jewelry.entity.mine.Agent
import com.brararo.jewelry.entity.mine.AgentCenter
import com.brararo.jewelry.entity.mine.AgentInfo
import com.brararo.jewelry.entity.mine.BankData
import com.brararo.jewelry.entity.mine.ProxyInfo
import com.brararo.jewelry.entity.mine.SubAgent
import com.brararo.jewelry.entity.mine.Withdraw
import com.brararo.jewelry.entity.mine.WithdrawRecord
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.MineApi

/**
 * Status codes published on withdrawStateLiveData and carried in WithdrawEvent; ALI_BIND marks a
 * bound Alipay account.
 */
const val ALI_BIND = 1

const val WX_BIND = 2

/**
 * Marks a bound bank card and is set after bindBankCard succeeds.
 */
const val BANK_BIND = 3

/**
 * Set on withdrawStateLiveData after a withdrawal request succeeds, and distinct from the bind
 * codes so observers can tell the outcomes apart.
 */
const val SUCCESS = 4

class AgentViewModel : BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    val statusLiveData = MutableLiveData<Agent>()

    val centerLiveData = MutableLiveData<AgentCenter>()

    val centerListLiveData = MutableLiveData<List<AgentInfo>>()

    val subListLiveData = MutableLiveData<List<SubAgent>>()

    val achievementLiveData = MutableLiveData<List<Achievement>>()

    val withdrawRecordLiveData = MutableLiveData<List<WithdrawRecord>>()

    val withdrawLiveData = MutableLiveData<Withdraw>()

    /**
     * Typed Any because it receives the Int codes above, both from direct calls here and from
     * WithdrawEvent.type via subscribeChange.
     */
    val withdrawStateLiveData = MutableLiveData<Any>()

    val proxyListLiveData = MutableLiveData<List<ProxyInfo>>()

    /**
     * Receives either the addMyAgent response body or a whole ProxyEvent object, so observers must
     * check which type they got.
     */
    val proxyStateLiveData = MutableLiveData<Any>()

    val bankListLiveData = MutableLiveData<List<BankData>>()

    /**
     * Next page to request, shared by getSubUserOrders and withdrawalList: a refresh of either
     * resets it for both, and loading one list moves the counter the other will use next.
     */
    var page = 1

    fun getAgentStatus() {
        val disposable = api.getAgentStatus()
            .compose(applySchedulers())
            .subscribe({
                statusLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        // Kept in disposes alongside every other subscription of this ViewModel, so the request
        // can be disposed with them.
        disposes.add(disposable)
    }

    fun toBeAgent(inviteCode: String) {
        val param = mapOf("invite_code" to inviteCode)

        val disposable = api.toBeAgent(param)
            .compose(applySchedulers())
            .subscribe({
                // Publishes a locally built Agent with status "2" instead of reading the response
                // body, so the status screen updates without a second getAgentStatus call.
                statusLiveData.value = Agent("2")
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun getAgentCenter() {
        val disposable = api.getAgentCenter()
            .compose(applySchedulers())
            .subscribe({
                centerLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun getSubUserOrders(refresh: Boolean, years: String, month: String) {
        if (refresh) {
            page = 1
        }

        // Page and rows are sent as strings here, while withdrawalList sends them as Int values.
        val param = mapOf(
            "years" to years,
            "month" to month,
            "page" to page.toString(),
            "rows" to Constant.pageSize.toString(),
        )

        val disposable = api.getSubUserOrders(param)
            .compose(applySchedulers())
            .subscribe({
                centerListLiveData.value = it.data
                // Advanced only on success, so a failed load leaves page unchanged and the next
                // call retries the same page; for example refresh=true sends page 1, success sets
                // page to 2, and a following refresh=false call sends page 2.
                page++
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun mySubAgent() {
        val disposable = api.mySubAgent()
            .compose(applySchedulers())
            .subscribe({
                subListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun totalSalesStatistics(searchYear: String) {
        val param = mapOf("search_year" to searchYear)

        val disposable = api.totalSalesStatistics(param)
            .compose(applySchedulers())
            .subscribe({
                achievementLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun withdrawalList(refresh: Boolean) {
        if (refresh) {
            page = 1
        }

        val param = mapOf("page" to page, "rows" to Constant.pageSize)

        val disposable = api.withdrawalList(param)
            .compose(applySchedulers())
            .subscribe({
                withdrawRecordLiveData.value = it.data
                page++
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun withdrawalPreview() {
        val disposable = api.withdrawalPreview()
            .compose(applySchedulers())
            .subscribe({
                withdrawLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun getBankList() {
        val disposable = api.getBankList()
            .compose(applySchedulers())
            .subscribe({
                bankListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun withdrawal(
        money: String,
        type: String,
        bankId: String,
    ) {
        val param = mapOf(
            "money" to money,
            "withdrawal_type" to type,
            "bank_id" to bankId,
        )

        val disposable = api.withdrawal(param)
            .compose(applySchedulers())
            .subscribe({
                // Only the SUCCESS code is published; the response body is ignored.
                withdrawStateLiveData.value = SUCCESS
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun bindBankCard(
        name: String,
        bankName: String,
        bankSub: String,
        bankNumber: String,
    ) {
        val param = mapOf(
            "withdrawal_name" to name,
            "withdrawal_bank_name" to bankName,
            "withdrawal_bank_sub" to bankSub,
            "withdrawal_bank_num" to bankNumber,
        )

        val disposable = api.bindBankCard(param)
            .compose(applySchedulers())
            .subscribe({
                withdrawStateLiveData.value = BANK_BIND
                // Posting to the bus lets other subscribers learn of the bind; if subscribeChange
                // was also called on this instance, observers receive BANK_BIND twice, once
                // directly and once through the bus.
                RxBus.post(WithdrawEvent(BANK_BIND))
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun bindAliPayAccount(
        name: String,
        account: String,
    ) {
        val param = mapOf("alipay_name" to name, "alipay_account" to account)

        val disposable = api.bindAliPayAccount(param)
            .compose(applySchedulers())
            .subscribe({
                withdrawStateLiveData.value = ALI_BIND
                // Same double delivery as the bank bind applies when this instance is also
                // subscribed to WithdrawEvent.
                RxBus.post(WithdrawEvent(ALI_BIND))
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun subscribeChange() {
        // Each call adds another subscription, so calling it twice delivers every WithdrawEvent
        // twice; a subscription lasts until its Disposable in disposes is disposed.
        val disposable = RxBus.toObservable(WithdrawEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                // The event's type is forwarded unchanged, so whatever code a poster chose reaches
                // observers.
                withdrawStateLiveData.value = it.type
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun getMySuperior() {
        val disposable = api.getMySuperior()
            .compose(applySchedulers())
            .subscribe({
                proxyListLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun addMyAgent(inviteCode: String) {
        val param = mapOf("invite_code" to inviteCode)

        val disposable = api.addMyAgent(param)
            .compose(applySchedulers())
            .subscribe({
                // The response data is forwarded as is, so the same LiveData may also hold a
                // ProxyEvent from subscribeProxyChange.
                proxyStateLiveData.value = it.data
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

    fun subscribeProxyChange() {
        val disposable = RxBus.toObservable(ProxyEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                // The event object itself is published, not a status code.
                proxyStateLiveData.value = it
            }, {
                handleThrowable(it)
            })

        disposes.add(disposable)
    }

}
