/*
 * Robolectric tests of OrderConfirmActivity for a freshly submitted order. confirm() gives the
 * user a real name and an address, then submits goods 1 through the app's own ProductApi. It opens
 * the screen for the returned order id and offline type, and waits for the rule, the amount and
 * the first agent row. Tests then click btnConfirm and follow popups, bus events and started
 * activities. Afterwards they check the stored order's status and proxy. leadsTo reads the two
 * activities the screen started after paying and checks them against the order's status.
 */
package com.brararo.jewelry.cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.alipay.sdk.app.PayTask
import com.brararo.jewelry.R
import com.brararo.jewelry.ShopTest
import com.brararo.jewelry.bus.ProxyEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.module.mine.agent.AddProxyActivity
import com.brararo.jewelry.module.mine.auth.AuthActivity
import com.brararo.jewelry.module.order.OrderConfirmActivity
import com.brararo.jewelry.module.order.OrderListActivity
import com.brararo.jewelry.net.ApiFactory
import com.brararo.jewelry.net.api.ProductApi
import com.brararo.jewelry.stub.ShopServer
import com.brararo.jewelry.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import com.tencent.mm.opensdk.channel.a.a as WxChannel

@Config(qualifiers = "h4000dp")
class ConfirmTest : ShopTest() {

    private val me get() = server.user("13900000000")!!
    /**
     * Set by confirm(), so only usable after it has run in the same test.
     */
    private lateinit var order: ShopServer.Order

    private fun confirm(payType: String, offline: String = "0", realName: String? = "张三"): OrderConfirmActivity {
        login()
        me.realName = realName
        me.addresses += mutableMapOf("id" to "a1")
        val o = ApiFactory.create(ProductApi::class.java).submit(
            mapOf("user_address_id" to "a1", "goods_ids" to "1", "pay_type" to payType, "pay_offline_type" to offline)
        ).blockingFirst().data
        order = server.orders[o.orders_id]!!
        val c = launch(OrderConfirmActivity::class.java, Intent(app, OrderConfirmActivity::class.java)
            .putExtra("EXTRA_KEY", o.orders_id).putExtra("EXTRA_KEY_SECOND", o.pay_offline_type))
        waitFor { c.viewModel.value.ruleLiveData.value != null && c.text(R.id.tvOrderPerAmount).isNotEmpty() && agents(c, 0) != null }
        return c
    }

    private fun agents(c: Activity, i: Int) = c.window.decorView.row(R.id.rvProxy, i)

    /**
     * Reads a view from the last popup shown; a popup must already have been shown.
     */
    private fun popup(id: Int) = shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id)

    private fun leadsTo(c: Activity, status: String, list: OrderListActivity.Status) {
        waitFor { shadowOf(c).peekNextStartedActivity() != null }
        // The two activities read first are matched as the order list and main, in that order.
        val (orders, main) = generateSequence { shadowOf(c).nextStartedActivity }.toList()
        assertEquals(listOf(MainActivity::class.java.name, OrderListActivity::class.java.name, list, status),
            listOf(main.component!!.className, orders.component!!.className, orders.getSerializableExtra("EXTRA_KEY"), order.status))
    }

    @Test
    fun instalmentAgreedThenAudit() {
        val c = confirm("3", "1")
        // For instalments, the 1,280.00 total over 12 periods gives 1280 / 12 = 106.666…, shown as
        // ¥106.67 per period.
        assertEquals(listOf("每期应付", "¥106.67", "总金额：¥1,280.00", "12期", "每月30日"),
            listOf(R.id.hintTv, R.id.tvOrderPerAmount, R.id.tvOrderTotalAmount, R.id.tvOrderCount, R.id.tvOrderDay).map { c.text(it) })
        c.click(R.id.btnConfirm)
        // Agreeing in the rule popup ticks tvAgree, so the second confirm goes ahead.
        popup(R.id.btnRuleAgree).performClick()
        assertEquals(true, c.findViewById<View>(R.id.tvAgree).isSelected)
        c.click(R.id.btnConfirm)
        waitFor { order.status == "3" }
        // The default proxy is me's seeded superior, the 13800000000 user.
        assertEquals(server.user("13800000000"), order.proxy)
        leadsTo(c, "3", OrderListActivity.Status.AUDIT)
        assertEquals("订单已提交，请等待审核", toast())
    }

    @Test
    fun agreementTickAndAgentChoice() {
        val c = confirm("3", "1")
        me.superiors += server.user("13800000001")!!
        c.click(R.id.btnConfirm)
        c.click(R.id.btnConfirm)
        // Confirming without the agreement ticked ends in this toast.
        assertEquals("请先阅读并同意购买协议", toast())
        c.click(R.id.tvAgree)
        c.click(R.id.tvAddProxy)
        next(c, AddProxyActivity::class.java)
        // Each ProxyEvent reloads the agent rows from the server. With two agents the add entry
        // stays visible; with three it is hidden.
        RxBus.post(ProxyEvent())
        waitFor { agents(c, 1) != null }
        assertEquals(View.VISIBLE, c.findViewById<View>(R.id.tvAddProxy).visibility)
        me.superiors += ShopServer.User(99, "13700000000")
        RxBus.post(ProxyEvent())
        waitFor { agents(c, 2) != null }
        assertEquals(View.GONE, c.findViewById<View>(R.id.tvAddProxy).visibility)
        agents(c, 1)!!.performClick()
        // Choosing an agent alone leaves the order at "1"; confirming then stores that agent as
        // the proxy.
        assertEquals("1", order.status)
        c.click(R.id.btnConfirm)
        waitFor { order.status == "3" }
        assertEquals(server.user("13800000001"), order.proxy)
    }

    @Test
    fun noRealNameOpensAuth() {
        val c = confirm("1", realName = null)
        c.click(R.id.btnConfirm)
        // With no real name, confirming shows a popup whose confirm opens AuthActivity, and the
        // order stays at "1".
        waitFor { shadowOf(app).latestPopupWindow?.isShowing == true }
        popup(R.id.realNameConfirmTv).performClick()
        waitFor { shadowOf(c).peekNextStartedActivity() != null }
        next(c, AuthActivity::class.java)
        assertEquals("1", order.status)
    }

    @Test
    fun alipayUnpaidReportsAndLeaves() {
        val c = confirm("1")
        assertEquals(listOf("应付总额", "¥1,280.00"), listOf(c.text(R.id.hintTv), c.text(R.id.tvOrderPerAmount)))
        c.click(R.id.btnConfirm)
        leadsTo(c, "2", OrderListActivity.Status.ALL)
        assertEquals("用户取消", toast())
    }

    /** Alipay's paid answer, for this test alone; the stand-in in stubs/ always answers unpaid. */
    @Implements(PayTask::class)
    class PaidPayTask {
        @Implementation
        fun payV2(orderInfo: String, showLoading: Boolean) = mapOf("resultStatus" to "9000", "result" to "", "memo" to "")
    }

    /**
     * Robolectric applies shadows only to classes it instruments, so the Alipay package is added
     * here for PaidPayTask to take effect.
     */
    @Test
    @Config(shadows = [PaidPayTask::class], instrumentedPackages = ["com.alipay.sdk.app"])
    fun alipayPaidLeavesForOrderList() {
        val paid = confirm("1")
        paid.click(R.id.btnConfirm)
        // A paid answer moves the order to "7".
        leadsTo(paid, "7", OrderListActivity.Status.ALL)
    }

    @Test
    fun weChatAnswerFinishesPay() {
        val c = confirm("2")
        c.click(R.id.btnConfirm)
        waitFor { order.status == "2" }
        // A success PayResp is written into the bundle in the SDK's own format.
        val resp = Bundle().also { PayResp().apply { errCode = 0 }.toBundle(it) }
        // The response is delivered through the intent, not by calling onResp, so it passes
        // through the WeChat API in onCreate. The checksum extra is built from the same content,
        // version and package values as the extras beside it.
        launch(WXPayEntryActivity::class.java, Intent(app, WXPayEntryActivity::class.java).putExtras(resp)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", "weixin://")
            .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChannel.a("weixin://", 1, "com.tencent.mm")))
        // The success answer marks the order "7", and the pay-success text is toasted.
        leadsTo(c, "7", OrderListActivity.Status.ALL)
        assertTrue(ShadowToast.showedToast("支付成功"))
    }
}
