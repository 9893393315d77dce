/*
 * Loads order, bill, agent and profile data from the order and mine APIs and republishes each
 * result through a MutableLiveData for the screen to observe. Each request follows the same path:
 * build the call, pass it through applySchedulers, write the success value to its LiveData or hand
 * the error to handleThrowable, then add the subscription to disposes. The three paged loaders
 * share the page counter and listStatusLiveData, each filling its own list and reporting which
 * slice changed. Order status events from RxBus reach orderStatusChangeLiveData only after
 * subscribeOrderStatusChange has been called.
 */
package com.brararo.jewelry.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.brararo.jewelry.R
import com.brararo.jewelry.bus.OrderStatusChangeEvent
import com.brararo.jewelry.bus.ProxyEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.entity.BillPay
import com.brararo.jewelry.entity.ListStatusParams
import com.brararo.jewelry.entity.ListStatusParams.TYPE
import com.brararo.jewelry.entity.OrderConfirmData
import com.brararo.jewelry.entity.mine.BillDetail
import com.brararo.jewelry.entity.mine.BillHistory
import com.brararo.jewelry.entity.mine.BillPayInfo
import com.brararo.jewelry.entity.mine.BillStatistics
import com.brararo.jewelry.entity.mine.MineAgent
import com.brararo.jewelry.entity.mine.MineData
import com.brararo.jewelry.entity.mine.OrderDetail
import com.brararo.jewelry.entity.mine.Orders
import com.brararo.jewelry.entity.mine.OverdueHistory
import com.brararo.jewelry.module.base.BaseViewModel
import com.brararo.jewelry.module.order.OrderListActivity
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.HttpClient
import com.brararo.jewelry.net.NetWorkError
import com.brararo.jewelry.net.api.MineApi
import com.brararo.jewelry.net.api.OrderApi
import com.brararo.jewelry.utils.ImageUtils
import com.brararo.jewelry.utils.PayResult
import io.reactivex.rxjava3.core.Observable
import okhttp3.Request
import java.math.BigDecimal
import java.math.RoundingMode

class OrderViewModel : BaseViewModel() {

    /**
     * Created eagerly with the view model; every order and bill request goes through it.
     */
    private val api = ApiFactory.create(OrderApi::class.java)

    /**
     * Built on first use, which in this class only getMyInfo triggers.
     */
    private val mineApi by lazy {
        ApiFactory.create(MineApi::class.java)
    }

    /**
     * Backing list for mineOrderList; listStatusLiveData reports only the range of it that
     * changed, so adapters read the items from here.
     */
    val orderList by lazy {
        mutableListOf<Orders>()
    }

    val historyList by lazy {
        mutableListOf<BillHistory>()
    }

    val overdueList by lazy {
        mutableListOf<OverdueHistory>()
    }

    /**
     * Next page to request, shared by mineOrderList, billHistory and overdueHistory; a restart in
     * any of them resets it to 1. It advances only on a successful response, so a failed load-more
     * asks for the same page again.
     */
    var page = 1

    /**
     * One params object is read back, mutated and set again on each load, so the fields a failure
     * does not touch (hasMore, startPosition, size) keep their values from the last success.
     */
    val listStatusLiveData = MutableLiveData<ListStatusParams>()

    val orderDetailLiveData = MutableLiveData<OrderDetail>()

    /**
     * Filled by RxBus order status events once subscribeOrderStatusChange runs, and directly by
     * orderConfirm; reachable from outside only through that method's return value.
     */
    private val orderStatusChangeLiveData = MutableLiveData<OrderStatusChangeEvent>()

    /**
     * Reachable from outside only through subscribeOrderPayStatus.
     */
    private val orderPayStatusChangeLiveData = MutableLiveData<PayResult>()

    val billDetailLiveData = MutableLiveData<BillDetail>()

    val billStatisticsLiveData = MutableLiveData<BillStatistics>()

    val agentsLiveData = MutableLiveData<List<MineAgent>>()

    val ruleLiveData = MutableLiveData<String>()

    val orderConfirmLiveData = MutableLiveData<OrderConfirmData>()

    /**
     * Holds 2000 after a successful orderConfirm, or the code carried by a NetWorkError when
     * confirming fails; other errors leave it unchanged.
     */
    val orderConfirmCodeLiveData = MutableLiveData<Int>()

    val billPayInfoLiveData = MutableLiveData<BillPayInfo>()

    val payInfoLiveData = MutableLiveData<BillPay>()

    //proxy state change
    val proxyStateLiveData = MutableLiveData<Any>()

    val mineLiveData = MutableLiveData<MineData>()

    val pdfPageLiveData = MutableLiveData<ByteArray>()

    //uploaded images url
    val refundImgLiveData = MutableLiveData<List<String>>()

    //2000:提交成功
    val applyRefundLiveData = MutableLiveData<Int>()

    /**
     * Receives the response code of finishPay, not any response data.
     */
    val finishPayLiveData = MutableLiveData<Int>()

    /**
     * 我的订单
     */
    fun mineOrderList(status: String?, returnStatus: String?, restart: Boolean) {
        // restart only resets the page here; the list itself is cleared when the response arrives,
        // so the old items stay in place while loading.
        if (restart) {
            page = 1
        }

        // pageSize is both the requested page length and the full-page threshold used for hasMore
        // below.
        val disposable = api.mineOrderList(status, returnStatus, page, Constant.pageSize)
            .compose(applySchedulers())
            .subscribe({
                val params = listStatusLiveData.value ?: ListStatusParams()
                params.fetchSuccess = true
                params.type = if (restart) TYPE.RESTART else TYPE.LOAD_MORE
                // A full page means more may exist, so a last page of exactly pageSize items leads
                // to one more request, which comes back empty and sets hasMore false.
                params.hasMore = it.data.size >= Constant.pageSize
                // Measured before addAll: with 20 orders loaded and 10 arriving, startPosition is
                // 20 and size 10, the range an adapter inserts; a restart reports 0 and the new
                // size.
                params.startPosition = if (restart) 0 else orderList.size
                params.size = it.data.size

                // Clearing happens after startPosition was computed, which is why a restart must
                // report 0 rather than the old size.
                if (restart) {
                    orderList.clear()
                }
                orderList.addAll(it.data)

                listStatusLiveData.value = params
                // Incremented after publishing, so the next call without restart requests the
                // following page.
                page++
            }, {
                handleThrowable(it)

                // The failure keeps the request's type so the screen can tell a failed refresh
                // from a failed load-more.
                val params = listStatusLiveData.value ?: ListStatusParams()
                params.type = if (restart) TYPE.RESTART else TYPE.LOAD_MORE
                params.fetchSuccess = false

                listStatusLiveData.value = params
            })
        disposes.add(disposable)
    }

    /**
     * 订单详情
     */
    fun orderDetail(orderId: String) {
        val disposable = api.orderDetail(orderId)
            .compose(applySchedulers())
            .subscribe({
                orderDetailLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 取消订单
     */
    fun orderCancel(orderId: String) {
        val disposable = api.orderCancel(orderId)
            .compose(applySchedulers())
            .subscribe({
                //发送订单状态更改事件
                RxBus.post(OrderStatusChangeEvent(orderId, OrderListActivity.Status.USER_CANCEL.type))
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 确认收货
     */
    fun orderReceive(orderId: String) {
        val disposable = api.orderReceive(orderId)
            .compose(applySchedulers())
            .subscribe({
                //发送订单状态更改事件
                RxBus.post(OrderStatusChangeEvent(orderId, OrderListActivity.Status.RECEIVE.type))
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 账单详情
     */
    fun billDetail(orderId: String) {
        val disposable = api.billDetail(orderId)
            .compose(applySchedulers())
            .subscribe({
                billDetailLiveData.value = it.data
            }, {
                handleThrowable(it)

            })
        disposes.add(disposable)
    }

    /**
     * 历史账单
     */
    fun billHistory(orderId: String?, restart: Boolean) {
        // Same paging flow as mineOrderList, but filling historyList; because page is shared,
        // calling another paged loader in between moves the counter this one continues from.
        if (restart) {
            page = 1
        }

        val disposable = api.billHistory(orderId, page, Constant.pageSize)
            .compose(applySchedulers())
            .subscribe({
                val params = listStatusLiveData.value ?: ListStatusParams()
                params.fetchSuccess = true
                params.type = if (restart) TYPE.RESTART else TYPE.LOAD_MORE
                params.hasMore = it.data.size >= Constant.pageSize
                params.startPosition = if (restart) 0 else historyList.size
                params.size = it.data.size

                if (restart) {
                    historyList.clear()
                }
                historyList.addAll(it.data)

                listStatusLiveData.value = params
                page++
            }, {
                handleThrowable(it)

                val params = listStatusLiveData.value ?: ListStatusParams()
                params.type = if (restart) TYPE.RESTART else TYPE.LOAD_MORE
                params.fetchSuccess = false

                listStatusLiveData.value = params
            })
        disposes.add(disposable)
    }

    /**
     * 逾期账单
     */
    fun overdueHistory(orderId: String?, restart: Boolean) {
        // Same paging flow as mineOrderList, filling overdueList and sharing the same page counter
        // and listStatusLiveData.
        if (restart) {
            page = 1
        }

        val disposable = api.overdueHistory(orderId, page, Constant.pageSize)
            .compose(applySchedulers())
            .subscribe({
                val params = listStatusLiveData.value ?: ListStatusParams()
                params.fetchSuccess = true
                params.type = if (restart) TYPE.RESTART else TYPE.LOAD_MORE
                params.hasMore = it.data.size >= Constant.pageSize
                params.startPosition = if (restart) 0 else overdueList.size
                params.size = it.data.size

                if (restart) {
                    overdueList.clear()
                }
                overdueList.addAll(it.data)

                listStatusLiveData.value = params
                page++
            }, {
                handleThrowable(it)

                val params = listStatusLiveData.value ?: ListStatusParams()
                params.type = if (restart) TYPE.RESTART else TYPE.LOAD_MORE
                params.fetchSuccess = false

                listStatusLiveData.value = params
            })
        disposes.add(disposable)
    }

    /**
     * 账单统计
     */
    fun billStatistics(orderId: String?) {
        val disposable = api.billStatistics(orderId)
            .compose(applySchedulers())
            .subscribe({
                billStatisticsLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 代理商
     */
    fun mineAgents() {
        val disposable = api.mineAgents()
            .compose(applySchedulers())
            .subscribe({
                agentsLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * buyRule
     */
    fun buyRule() {
        val disposable = api.buyRule()
            .compose(applySchedulers())
            .subscribe({
                ruleLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 订单支付
     */
    fun orderConfirm(orderId: String, proxyId: String) {
        val disposable = api.orderConfirm(orderId, proxyId)
            .compose(applySchedulers())
            .subscribe({
                // The code is set before the data, so an observer of orderConfirmCodeLiveData sees
                // 2000 before orderConfirmLiveData changes.
                orderConfirmCodeLiveData.value = 2000
                orderConfirmLiveData.value = it.data
                //订单状态变更
                orderStatusChangeLiveData.value = OrderStatusChangeEvent(orderId, OrderListActivity.Status.AUDIT.type)
            }, {
                // Only a NetWorkError carries a server code to report; other failures reach
                // handleThrowable alone.
                if (it is NetWorkError) {
                    orderConfirmCodeLiveData.value = it.code
                }
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 账单支付确认
     */
    fun finishPay(status: String, orderId: String) {
        val disposable = api.finishPay(status, orderId)
            .compose(applySchedulers())
            .subscribe({
                finishPayLiveData.value = it.code
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 账单支付详情
     */
    fun billPayInfo(orderId: String) {
        val disposable = api.billPayInfo(orderId)
            .compose(applySchedulers())
            .subscribe({
                val billPayInfo = it.data
                // discount_amount is unpaid_amount times (1 − advanceRate), rounded half-up to 2
                // places: 100.01 with a rate of 0.25 gives 75.0075, stored as 75.01. A null unpaid
                // amount yields 0.0 and a null rate counts as 0, leaving the full unpaid amount;
                // with no order the info is published unchanged.
                billPayInfo.order?.let { billPayOrderInfo ->
                    billPayOrderInfo.discount_amount =
                        (BigDecimal.valueOf(billPayOrderInfo.unpaid_amount ?: 0.0)
                            .multiply(BigDecimal.valueOf(1f - (billPayOrderInfo.advanceRate ?: 0.0))))
                            .setScale(2, RoundingMode.HALF_UP)
                            .toDouble()
                }
                billPayInfoLiveData.value = billPayInfo
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 账单支付
     */
    fun billPay(orderId: String, payType: String, amount: String, isAdvance: String) {
        val disposable = api.billPay(orderId, payType, amount, isAdvance)
            .compose(applySchedulers())
            .subscribe({
                payInfoLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 保存图片
     */
    fun savePicture(context: Context, url: String) {
        // Success shows a message from string resources through showMessageLiveData; failures go
        // to handleThrowable only.
        val disposable = ImageUtils.savePicture(context, url)
            .compose(applySchedulers())
            .subscribe({
                //提示保存图片成功
                showMessageLiveData.value = context.getString(R.string.save_picture_success)
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * upload refund images
     */
    fun uploadRefundImg(list: List<String>) {
        // uploadImages is inherited; on success refundImgLiveData receives the URL list carried in
        // the response data.
        val disposable = uploadImages(list)
            .compose(applySchedulers())
            .subscribe({ response ->
                refundImgLiveData.value = response.data.url
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * apply refund
     */
    fun applyRefund(orderId: String, returnType: String, orderNo: String, reason: String, refundImg: List<String>?, expressNumber: String) {
        // Insertion-ordered map sent as the request parameters; express_number and reason_img are
        // left out entirely when there is nothing to send.
        val param = linkedMapOf<String, String>()
        param["return_type"] = returnType
        param["order_num"] = orderNo
        param["reason"] = reason

        if (expressNumber.isNotEmpty()) {
            param["express_number"] = expressNumber
        }

        // Images are sent as one comma-joined string rather than as separate values.
        if (!refundImg.isNullOrEmpty()) {
            val reasonImg = StringBuilder().run {
                refundImg.forEach { img ->
                    append(img).append(",")
                }
                // The isNullOrEmpty check guarantees at least one appended image and comma, so
                // removing the last character drops the trailing comma: ["a.jpg", "b.jpg"] becomes
                // "a.jpg,b.jpg".
                deleteCharAt(lastIndex)
                toString()
            }
            param["reason_img"] = reasonImg
        }

        val disposable = api.applyRefund(param)
            .compose(applySchedulers())
            .subscribe({
                // Success reports 2000 as orderConfirm does, then broadcasts the refund status so
                // subscribers of subscribeOrderStatusChange can update the order.
                applyRefundLiveData.value = 2000
                //发送订单状态更改事件
                RxBus.post(OrderStatusChangeEvent(orderId, OrderListActivity.Status.REFUND.type))
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * getPdf
     */
    fun loadPDF(url: String) {
        // Fetches raw bytes with the image HTTP client rather than the order API; execute() blocks
        // until the response arrives, and an IO failure reaches handleThrowable.
        val disposable = Observable.just(url)
            .map {
                // An absent body makes the lambda return null, which RxJava 3's map turns into a
                // NullPointerException on the error path, so pdfPageLiveData only receives byte
                // arrays.
                HttpClient.imageClient.newCall(Request.Builder().get().url(url).build())
                    .execute()
                    .body
                    ?.bytes()
            }
            .compose(applySchedulers())
            .subscribe({
                pdfPageLiveData.value = it

            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * get my info
     */
    fun getMyInfo() {
        val disposable = mineApi.getMyInfo()
            .compose(applySchedulers())
            .subscribe({
                mineLiveData.value = it.data
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }

    /**
     * 订阅订单状态更改
     */
    fun subscribeOrderStatusChange(): MutableLiveData<OrderStatusChangeEvent> {
        // Each call adds another subscription to disposes; order status events taken from RxBus,
        // including those posted by orderCancel, orderReceive and applyRefund, are copied into
        // orderStatusChangeLiveData.
        val disposable = RxBus.toObservable(OrderStatusChangeEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                orderStatusChangeLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)

        // The same private LiveData is returned every time, so callers observe one stream that
        // orderConfirm also writes to.
        return orderStatusChangeLiveData
    }

    /**
     * 订阅订单支付状态
     */
    fun subscribeOrderPayStatus(): MutableLiveData<PayResult> {
        // Mirrors subscribeOrderStatusChange for PayResult events; nothing in this class posts
        // them, so they arrive only through RxBus.
        val disposable = RxBus.toObservable(PayResult::class.java)
            .compose(applySchedulers())
            .subscribe({
                orderPayStatusChangeLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)

        return orderPayStatusChangeLiveData
    }

    /**
     * 代理身份更改
     */
    fun subscribeProxyChange() {
        // Unlike the other subscribers it returns nothing; observe proxyStateLiveData, which
        // receives each ProxyEvent typed as Any.
        val disposable = RxBus.toObservable(ProxyEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                proxyStateLiveData.value = it
            }, {
                handleThrowable(it)
            })
        disposes.add(disposable)
    }
}
