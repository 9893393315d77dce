package com.brararo.jewelry.agent

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.R
import com.brararo.jewelry.ShopTest
import com.brararo.jewelry.module.mine.agent.*
import com.brararo.jewelry.module.order.MineBillActivity
import com.brararo.jewelry.module.order.OrderConfirmActivity
import com.brararo.jewelry.stub.ShopServer
import com.brararo.jewelry.viewmodel.MineViewModel
import com.brararo.jewelry.wxapi.WXEntryActivity
import com.brararo.jewelry.wxapi.WXPayEntryActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class AgentTest : ShopTest() {

    /**
     * Two seeded accounts. me starts with no agent status, so the agent centre asks it for a code.
     * boss is shown the agent list, with sub-agents and invite code 888888.
     */
    private val me = "13900000000"
    private val boss = "13800000000"

    /**
     * singleOrNull gives null while no fragment, or more than one, is visible, so a waitFor on it
     * keeps polling through a fragment switch.
     */
    private fun shown(a: AppCompatActivity) = a.supportFragmentManager.fragments.singleOrNull { it.isVisible }

    private fun Activity.list(id: Int = R.id.recyclerView) = findViewById<RecyclerView>(id)

    /**
     * Counts the adapter's data, not laid-out views, so rows below the screen and pages already
     * appended are included.
     */
    private fun Activity.rows(id: Int = R.id.recyclerView) = (list(id).adapter as BaseQuickAdapter<*, *>).data.size

    /**
     * Idles the looper for a second first so the row can be laid out; the !! fails if position i
     * still has no view holder.
     */
    private fun Activity.row(i: Int, id: Int = R.id.recyclerView): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return list(id).findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Asks the adapter's load-more module to fetch the next page, as reaching the list's end
     * would.
     */
    private fun Activity.more(id: Int = R.id.recyclerView) = (list(id).adapter as BaseQuickAdapter<*, *>).loadMoreModule.loadMoreToLoading()

    /**
     * Types the code and confirms in one step. The tests use five digits to hit the length toast
     * and six digits to pass.
     */
    private fun Activity.code(c: String) = findViewById<EditText>(R.id.edtCode).setText(c).also { click(R.id.tvConfirm) }

    /**
     * Builds an order owned by me and stores it under id in server.orders, so the app's API finds
     * it. The count argument is bills.size and the bills are appended after construction.
     */
    private fun order(id: String, total: Double, vararg bills: ShopServer.Bill) = ShopServer.Order(
        id, "NO$id", server.user(me)!!, listOf(), mapOf(), "3", "1", null, bills.size, total
    ).also { it.bills += bills; server.orders[id] = it }

    @Test
    fun agentCenterSwitchesByStatus() {
        login(me)
        val a = launch(AgentCenterActivity::class.java)
        waitFor { shown(a) is AgentCodeFragment }
        a.code("88888")
        assertEquals("请输入代理码", toast())
        // A valid code moves me's agent value on the server to "2" and swaps the page to the
        // checking fragment.
        a.code("888888")
        waitFor { shown(a) is AgentCheckingFragment }
        assertEquals("2", server.user(me)!!.agent)
        server.setAgentStatus(me, "3")
        // The status is changed on the server to "3", then a fresh AgentCenterActivity loads it
        // and shows the fail fragment.
        val b = launch(AgentCenterActivity::class.java)
        waitFor { shown(b) is AgentFailFragment }
    }

    @Test
    fun agentListShowsSubAgentsOrdersAndSales() {
        login(boss)
        // Eleven orders of 100.0 with boss as proxy and status "7" make up the sales that are
        // checked below.
        repeat(11) { order("$it", 100.0).apply { status = "7"; proxy = server.user(boss) } }
        val a = launch(AgentCenterActivity::class.java)
        // rvSales holds 12 rows, one per month, and rvSub holds boss's two sub-agents. The orders
        // list may show its first page of 10 or all 11.
        waitFor { shown(a) is AgentListFragment && a.rows(R.id.rvSales) == 12 && a.rows(R.id.rvSub) == 2 && a.rows(R.id.rvOrders) >= 10 && a.text(R.id.tvInviteCode).isNotEmpty() }
        assertEquals("邀请码：888888", a.text(R.id.tvInviteCode))
        // Only when the first page stopped at 10 is the next page asked for; either way the list
        // ends at 11.
        if (a.rows(R.id.rvOrders) == 10) a.more(R.id.rvOrders)
        waitFor { a.rows(R.id.rvOrders) == 11 }
        // Calendar.MONTH is zero-based, so in March row 2 is read. Its right text ends with the
        // month's sum, 11 × 100.0 = 1100.00.
        assertTrue(a.row(java.util.Calendar.getInstance()[java.util.Calendar.MONTH], R.id.rvSales)
            .findViewById<TextView>(R.id.tvRight).text.endsWith("1100.00"))
        a.click(R.id.tvWithdraw)
        next(a, WithdrawActivity::class.java)
    }

    @Test
    fun addProxyByInviteCodeRefreshesListAndOrderConfirmAgents() {
        login(me)
        val confirm = launch(OrderConfirmActivity::class.java)
        // me already has one agent on the confirm screen; adding a second should raise this count
        // to 2.
        waitFor { confirm.rows(R.id.rvProxy) == 1 }
        confirm.click(R.id.tvAddProxy)
        val list = next(confirm, AddProxyActivity::class.java)
        waitFor { list.rows() == 1 }
        list.click(R.id.tvAdd)
        val add = next(list, AddProxyCodeActivity::class.java)
        add.code("66666")
        assertEquals("请输入邀请码", toast())
        add.code("666666")
        // Success must finish the code screen and refresh both the open proxy list and the
        // still-open confirm screen; the server then holds two superiors.
        waitFor { add.isFinishing && list.rows() == 2 && confirm.rows(R.id.rvProxy) == 2 }
        assertEquals(2, server.user(me)!!.superiors.size)
    }

    @Test
    fun withdrawBindsCardSubmitsAndLists() {
        login(boss)
        server.user(boss)!!.money = 100.0
        val w = launch(WithdrawActivity::class.java)
        w.click(R.id.tbRight)
        // The records intent is taken now, before later clicks start other activities, and is
        // launched at the end.
        val records = shadowOf(w).nextStartedActivity
        waitFor { w.text(R.id.tvWithdrawTotal) == "¥100.00" }
        w.click(R.id.tvBank)
        // With no card bound, choosing bank and confirming 60 opens BankBindActivity instead of
        // withdrawing.
        w.type(R.id.etMoney, "60")
        w.click(R.id.tvConfirm)
        val bind = next(w, BankBindActivity::class.java)
        mapOf(R.id.etName to "王五", R.id.etBankName to "招商银行", R.id.etBankSub to "杭州分行", R.id.etBankNumber to "6225880112345678")
            .forEach { (id, v) -> bind.type(id, v) }
        bind.click(R.id.tvConfirm)
        waitFor { bind.isFinishing && w.rows() == 1 }
        // The bound card shows its bank with the last four digits of 6225880112345678, which are
        // 5678.
        assertEquals("招商银行（5678）", w.row(0).findViewById<TextView>(R.id.bankTv).text.toString())
        w.click(R.id.tvConfirm)
        waitFor { w.isFinishing }
        assertEquals("提现申请成功", toast())
        // The 60 withdrawn leaves 100.0 − 60 = 40.0 on the server.
        assertEquals(40.0, server.user(boss)!!.money, 0.001)
        val r = launch(WithdrawRecordActivity::class.java, records)
        waitFor { r.rows() == 1 }
    }

    @Test
    fun withdrawAmountFieldChecksAndBindingPrompts() {
        login(boss)
        val u = server.user(boss)!!
        u.money = 100.0
        repeat(5) { u.banks += mapOf("id" to "b$it", "withdrawal_bank_name" to "工商银行", "withdrawal_bank_num" to "62220000$it") }
        // With the server down, the balance load and the bank-list load both fail, each with a
        // toast, so the test waits for two. The test then calls both loads again by hand.
        server.down = true
        val w = launch(WithdrawActivity::class.java)
        waitFor { ShadowToast.shownToastCount() == 2 }
        server.down = false
        w.viewModel.value.withdrawalPreview()
        waitFor { w.text(R.id.tvWithdrawTotal) == "¥100.00" }
        w.click(R.id.tvBank)
        w.type(R.id.etMoney, "50")
        w.click(R.id.tvConfirm)
        w.click(R.id.tvBank)
        // With no bank list loaded yet, choosing bank and confirming 50 stores no withdrawal.
        assertTrue(u.withdrawals.isEmpty())
        w.viewModel.value.getBankList()
        waitFor { w.rows() == 5 && w.text(R.id.tvWithdrawTotal) == "¥100.00" }
        // With five cards bound, the add-card entry is hidden.
        assertFalse(w.findViewById<View>(R.id.addBankTv).isVisible)
        // The amount field rewrites input as it is typed: leading zeros collapse to one, a leading
        // dot gets a 0, and digits past two decimals are dropped.
        mapOf("00" to "0", ".5" to "0.5", "1.234" to "1.23").forEach { (typed, shown) ->
            w.type(R.id.etMoney, typed)
            assertEquals(shown, w.text(R.id.etMoney))
        }
        w.type(R.id.etMoney, "100")
        assertEquals("预计到账99.00元", w.text(R.id.tvPredict))
        fun check(money: String, msg: String?) {
            w.type(R.id.etMoney, money)
            w.click(R.id.tvConfirm)
            assertEquals(msg, toast())
        }
        check("50", "请选择提现方式")
        // From here Alipay is the chosen way. The checks run in order: empty, below the 10.0
        // minimum, above the 5000.0 maximum.
        w.click(R.id.tvAli)
        check("", "请输入提现金额")
        check("5", "提现单笔下限金额为10.0")
        check("6000", "提现单笔上限金额为5000.0")
        w.type(R.id.etMoney, "50")
        // A valid amount with no Alipay account bound opens AliBindActivity; binding there submits
        // nothing.
        w.click(R.id.tvConfirm)
        next(w, AliBindActivity::class.java).apply {
            type(R.id.etName, "王五"); type(R.id.etAccount, "ww@example.com"); click(R.id.tvConfirm)
            waitFor { isFinishing }
        }
        w.click(R.id.tvWx)
        w.click(R.id.tvConfirm)
        server.down = true
        // The first WeChat login answer arrives while the server is down. Its error is read from
        // the activity-scoped MineViewModel.
        launch(WXEntryActivity::class.java).onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "w8" })
        waitFor { ViewModelProvider(w)[MineViewModel::class.java].showMessageLiveData.value == "系统繁忙，请稍后再试" }
        server.down = false
        // A second code, sent with the server up, binds WeChat, and the preview's isBindWechat
        // turns true.
        launch(WXEntryActivity::class.java).onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "w9" })
        waitFor { w.viewModel.value.withdrawLiveData.value!!.isBindWechat == true }
        w.click(R.id.tvConfirm)
        waitFor { w.isFinishing }
        // Exactly one withdrawal is stored, the WeChat one, and its withdrawal_type is "2".
        assertEquals("2", u.withdrawals.single()["withdrawal_type"])
    }

    @Test
    fun withdrawRecordsPageAndRefreshRestarts() {
        login(boss)
        // Twelve records give a first page of 10 and a second page of 2. A pull-to-refresh drops
        // back to the first page of 10.
        repeat(12) { server.user(boss)!!.withdrawals += mapOf("id" to "$it", "money" to "10.00") }
        val r = launch(WithdrawRecordActivity::class.java)
        waitFor { r.rows() == 10 }
        r.more()
        waitFor { r.rows() == 12 }
        r.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        waitFor { r.rows() == 10 }
    }

    @Test
    fun billsShowStatisticsListsAndRepayInAdvance() {
        login(me)
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Bill 1 is 100.05 and due tomorrow. Bills 2 to 12 are 100.0 each, due 30, 60, … 330 days
        // ahead. The total is 100.05 + 11 × 100.0 = 1200.05.
        order("1", 1200.05, ShopServer.Bill(1, 100.05, now + day), *Array(11) { ShopServer.Bill(it + 2, 100.0, now + (it + 1) * 30 * day) })
        val b = launch(MineBillActivity::class.java)
        waitFor { b.text(R.id.tvTotal) == "¥1200.05" && b.rows(R.id.rvBill) == 10 }
        assertEquals("¥0.00", b.text(R.id.tvOverdueAmount))
        // Moving bill 1's due date to yesterday makes it the only overdue bill once the screen
        // refreshes.
        server.orders["1"]!!.bills[0].due = now - day
        val refresh = b.findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply { autoRefresh() }
        // The test also waits for the refresh state to return to None before it asks for the
        // second page.
        waitFor { b.text(R.id.tvOverdueAmount) == "¥100.05" && b.rows(R.id.rvBill) == 10 && refresh.state == RefreshState.None }
        assertEquals("¥1200.05", b.text(R.id.tvUnpaid))
        b.more(R.id.rvBill)
        waitFor { b.rows(R.id.rvBill) == 12 }
        b.click(R.id.tvOverdue)
        waitFor { b.rows(R.id.rvBill) == 1 }
        b.row(0, R.id.rvBill).findViewById<View>(R.id.tvRepay).performClick()
        waitFor { b.findViewById<View>(R.id.payLl).isVisible }
        assertEquals("提前结清：¥840.04", b.text(R.id.cbAdvance))
        b.click(R.id.tvAliPay)
        waitFor { toast() == "用户取消" }
        assertTrue(server.orders["1"]!!.bills.none { it.paid != null })
        b.row(0, R.id.rvBill).findViewById<View>(R.id.tvRepay).performClick()
        waitFor { b.findViewById<View>(R.id.payLl).isVisible }
        b.click(R.id.cbAdvance)
        // With advance settlement ticked, WeChat pay leaves a pending payment on the server. The
        // success answer is then handed straight to WXPayEntryActivity.onResp.
        b.click(R.id.tvWxPay)
        waitFor { server.orders["1"]!!.pending != null }
        launch(WXPayEntryActivity::class.java).onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        // After that answer, the advance amount shows as paid, nothing is left unpaid, and the
        // order status becomes "15".
        waitFor { b.text(R.id.tvPaid) == "¥840.04" && b.text(R.id.tvUnpaid) == "¥0.00" }
        assertEquals("15", server.orders["1"]!!.status)
    }
}
