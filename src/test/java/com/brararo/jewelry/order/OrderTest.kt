/*
 * Exercises the order screens and OrderViewModel under Robolectric against the test's shop server.
 * Each test writes orders straight into server.orders, opens a list, detail, refund, freight or
 * PDF screen, and acts on it. It then waits until the views and the server's order state both show
 * the expected result. The row helpers find the resumed OrderListFragment's RecyclerView, scroll
 * the wanted row into place and tap its buttons, letting the main looper run for two seconds after
 * each step. Picture picking is faked by tapping the last cell of the picture grid and handing
 * temporary files back as the result of the activity it started.
 */
package com.brararo.jewelry.order

import android.Manifest.permission.*
import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.R
import com.brararo.jewelry.ShopTest
import com.brararo.jewelry.adapter.OrderListAdapter
import com.brararo.jewelry.adapter.PictureAdapter
import com.brararo.jewelry.bus.OrderStatusChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.module.order.*
import com.brararo.jewelry.stub.ShopServer
import com.brararo.jewelry.viewmodel.OrderViewModel
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/**
 * Robolectric gives these tests a screen 2000dp high, so a list lays out many rows before any
 * scroll is needed.
 */
@Config(qualifiers = "h2000dp")
class OrderTest : ShopTest() {

    /**
     * Inserts an order without going through the API. Its id is the map size plus one, so while
     * only this helper adds orders the ids run "1", "2", "3" in call order. Its number is "NO" +
     * id, which the refund and contract checks expect. The user with mobile 13900000000 must
     * already exist, or the !! fails.
     */
    private fun order(status: String, offline: String = "0", ret: String = "0"): String {
        val id = "${server.orders.size + 1}"
        val goods = JsonObject().apply { listOf("id", "name", "specs", "price").forEach { addProperty(it, "1") } }
        server.orders[id] = ShopServer.Order(id, "NO$id", server.user("13900000000")!!, listOf(goods), mapOf(), "3", offline, null, 12, 1280.0)
            .apply { this.status = status; returnStatus = ret }
        return id
    }

    /**
     * Runs the main looper's due tasks and moves its clock two seconds ahead, so work posted with
     * a delay of up to two seconds also runs.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * With several fragments in the activity only the resumed OrderListFragment counts; first
     * throws if none is resumed.
     */
    private fun rv(a: OrderListActivity): RecyclerView = a.supportFragmentManager.fragments
        .first { it is OrderListFragment && it.isResumed }.view!!.findViewById(R.id.rvOrderList)

    /**
     * The server lists a user's orders newest first (mineOrderList reverses insertion order), so
     * ids seeded later come first here.
     */
    private fun ids(a: OrderListActivity) = (rv(a).adapter as OrderListAdapter).data.map { it.id }

    private fun row(a: OrderListActivity, id: String): View {
        val i = ids(a).indexOf(id)
        rv(a).scrollToPosition(i)
        settle()
        return rv(a).findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { settle() }

    /**
     * Joins the letters whose views are visible in the map's insertion order, e.g. "DRO", so
     * expected codes must list letters in that order.
     */
    private fun shown(v: View, ids: Map<Char, Int>) = ids.filter { v.findViewById<View>(it.value).isVisible }.keys.joinToString("")

    /**
     * Each call consumes one recorded start; component!! requires an explicit intent.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity.let { it.component!!.className to it.getStringExtra("EXTRA_KEY") }

    private fun detail(id: String) = launch(OrderDetailActivity::class.java, Intent(app, OrderDetailActivity::class.java).putExtra("EXTRA_KEY", id))
        .also { d -> waitFor { d.findViewById<View>(R.id.root).isVisible } }

    /**
     * start only records its intent with the application shadow, and that exact intent is then
     * launched, so the screen gets the extras start builds.
     */
    private fun refundScreen(id: String) =
        ApplyRefundActivity.start(app, "NO$id", id, "1").let { launch(ApplyRefundActivity::class.java, shadowOf(app).nextStartedActivity) }

    private fun pictures(a: Activity) = (a.findViewById<RecyclerView>(R.id.mRecyclerView).adapter as PictureAdapter)

    private fun pick(a: Activity, n: Int, content: Boolean = false) {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
        settle()
        a.findViewById<RecyclerView>(R.id.mRecyclerView).run { getChildAt(childCount - 1).performClick() }
        settle()
        val uris = (1..n).map { i ->
            val f = File.createTempFile("pick$i", ".jpg", app.cacheDir).apply { writeBytes(byteArrayOf(-1, -40)) }
            if (!content) Uri.fromFile(f) else Uri.parse("content://picker/$i").also { shadowOf(app.contentResolver).registerInputStream(it, f.inputStream()) }
        }
        // The first URI goes into the constructor and the rest are added as items, so n must be at
        // least 1.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun orderListFromMinePage() {
        login()
        // Ids "1" to "11" get status 16, then c = "12" (status 3) and r = "13" (status 8);
        // thirteen orders exceed one page of ten.
        repeat(11) { order("16") }
        val c = order("3"); val r = order("8")
        val main = launch(MainActivity::class.java)
        main.click(R.id.tvMine)
        main.click(R.id.tv_mine_examine)
        val audit = next(main, OrderListActivity::class.java)
        waitFor { ids(audit) == listOf(c) }
        main.click(R.id.tv_mine_order)
        val all = next(main, OrderListActivity::class.java)
        // Ten orders arrive first; scrolling to the last row brings in the second page, for 13 in
        // all.
        waitFor { ids(all).size >= 10 }
        rv(all).scrollToPosition(10)
        waitFor { settle(); ids(all).size == 13 }
        // n = "14" has status 7 and is added after loading. The refresh reloads page one, where
        // newest-first order puts n, r and c ahead of the status-16 orders.
        val n = order("7")
        (rv(all).parent as SmartRefreshLayout).autoRefresh()
        waitFor { settle(); ids(all).take(3) == listOf(n, r, c) }
        rv(all).scrollToPosition(10)
        waitFor { settle(); ids(all) == listOf(n, r, c) + (11 downTo 1).map { "$it" } }
        // The server's orderCancel accepts only statuses 1 to 3 and sets "5"; the wait covers both
        // that change and the row's text.
        row(all, c).tap(R.id.tvOrderCancel)
        waitFor { settle(); server.orders[c]!!.status == "5" && row(all, c).findViewById<TextView>(R.id.tvOrderStatus).text == "已取消" }
        // r has offline "0", so orderReceive sets "16" instead of "11" with instalment bills.
        row(all, r).tap(R.id.tvOrderConfirm)
        ShadowDialog.getLatestDialog().window!!.decorView.run {
            assertEquals("请确认已收到商品，是否确认收货？", findViewById<TextView>(R.id.contentTv).text)
            tap(R.id.tvConfirm)
        }
        waitFor { server.orders[r]!!.status == "16" }
        // The refund button is expected to pass "NO14" and the detail button "14"; started pops
        // one start per call, so these checks must follow their taps.
        row(all, n).tap(R.id.tvOrderRefund)
        assertEquals(ApplyRefundActivity::class.java.name to "NO$n", started(all))
        row(all, n).tap(R.id.tvOrderDetail)
        assertEquals(OrderDetailActivity::class.java.name to n, started(all))
    }

    @Test
    fun statusTextsAndButtonsInListAndDetail() {
        login()
        // Each case holds: status, offline, return status, status text, list letters, and detail
        // letters ("-" for none). associateBy calls order for each case, creating ids "1" to "11"
        // in case order.
        val cases = listOf(
            "1 0 0 待确认 DC CP", "2 0 0 待付款 D -", "3 0 0 待审核 DC C", "4 0 0 审核未通过 D -", "5 0 0 已取消 D -",
            "7 0 0 待发货 DR R", "8 0 0 待收货 DRO RG", "11 1 0 已完成 DR RK", "16 0 1 退款中 D -", "16 0 3 退款成功 D -", "16 0 4 拒绝退款 D -"
        ).map { it.split(" ") }.associateBy { order(it[0], it[1], it[2]) }
        val list = launch(OrderListActivity::class.java)
        waitFor { settle(); rv(list).scrollToPosition(10); ids(list).size == cases.size }
        // The same letter can name different views: R is tvOrderView in a row but tvApplyRefund on
        // the detail screen.
        val listIds = mapOf('D' to R.id.tvOrderDetail, 'C' to R.id.androidPreviewLayout, 'R' to R.id.tvOrderView, 'O' to R.id.iphonePreviewLayout)
        val detailIds = mapOf('C' to R.id.tvOrderCancel, 'P' to R.id.tvOrderConfirm, 'R' to R.id.tvApplyRefund, 'G' to R.id.tvReceive, 'K' to R.id.tvViewContract)
        cases.forEach { (id, c) ->
            val v = row(list, id)
            assertEquals(c.joinToString(), "${c[3]} ${c[4]}", "${v.findViewById<TextView>(R.id.tvOrderStatus).text} ${shown(v, listIds)}")
            val d = detail(id)
            // ifEmpty turns an empty detail code into "-"; the list side needs none because every
            // case expects D there.
            assertEquals(c.joinToString(), "${c[3]} ${c[5]}", "${d.text(R.id.tvOrderStatus)} ${shown(d.window.decorView, detailIds).ifEmpty { "-" }}")
        }
    }

    @Test
    fun listReloadsOrDropsRowOnStatusChange() {
        login()
        val a = order("7"); val b = order("7")
        val send = launch(OrderListActivity::class.java, Intent(app, OrderListActivity::class.java).putExtra("EXTRA_KEY", OrderListActivity.Status.SEND))
        waitFor { ids(send) == listOf(b, a) }
        // The server changes before the event is posted, so anything the list fetches in reaction
        // already sees status 8.
        server.orders[a]!!.status = "8"
        RxBus.post(OrderStatusChangeEvent(a, "8"))
        waitFor { settle(); ids(send) == listOf(b) }
        // Checks the bound rows' texts, not just adapter data, so a's row view must be gone too;
        // mapNotNull skips children without tvOrderNo.
        assertEquals(listOf("订单号：NO$b"), rv(send).run { (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.tvOrderNo)?.text?.toString() } })
        val c = order("7")
        RxBus.post(OrderStatusChangeEvent(c, "7"))
        waitFor { settle(); ids(send) == listOf(c, b) }
    }

    @Test
    fun pagingThroughListStatus() {
        login()
        repeat(25) { order("16") }
        val vm = OrderViewModel()
        val seen = mutableListOf<String>()
        vm.listStatusLiveData.observeForever { seen += "${it.type} ${it.startPosition} ${it.size} ${it.hasMore}" }
        // With pages of ten, the 25 orders come as 10, 10 and 5; hasMore turns false on the short
        // page, and the last restart starts again at 0.
        listOf(true, false, false, true).forEachIndexed { i, restart ->
            vm.mineOrderList("", "", restart)
            waitFor { seen.size == i + 1 }
        }
        assertEquals(listOf("RESTART 0 10 true", "LOAD_MORE 10 10 true", "LOAD_MORE 20 5 false", "RESTART 0 10 true"), seen)
        // The restart replaced the list with page one only: ids "25" down to "16".
        assertEquals((25 downTo 16).map { "$it" }, vm.orderList.map { it.id })
        // Bills due at time 0 and unpaid all count as overdue in the server's Bill, so both
        // histories page the twelve as 10 then 2.
        server.orders["1"]!!.bills += (1..12).map { ShopServer.Bill(it, 1.0, 0) }
        seen.clear()
        listOf(vm::billHistory to true, vm::billHistory to false, vm::overdueHistory to true, vm::overdueHistory to false)
            .forEachIndexed { i, (load, restart) -> load(null, restart); waitFor { seen.size == i + 1 } }
        assertEquals(listOf("RESTART 0 10 true", "LOAD_MORE 10 2 false", "RESTART 0 10 true", "LOAD_MORE 10 2 false"), seen)
    }

    @Test
    fun orderDetailCopyContractCancelReceive() {
        login()
        // c = "1" status 3, r = "2" status 8, k = "3" status 11 with offline "1", p = "4" status
        // 1.
        val c = order("3"); val r = order("8"); val k = order("11", "1"); val p = order("1")
        val confirm = detail(p)
        // The open detail screen must update from the event alone: status 3 text, cancel visible,
        // confirm hidden.
        server.orders[p]!!.status = "3"
        RxBus.post(OrderStatusChangeEvent(p, "3"))
        waitFor { confirm.text(R.id.tvOrderStatus) == "待审核" }
        assertEquals(listOf(true, false), listOf(R.id.tvOrderCancel, R.id.tvOrderConfirm).map { confirm.findViewById<View>(it).isVisible })
        val d = detail(k)
        d.click(R.id.tvCopyNum)
        assertEquals("NO$k", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        // Because k has offline "1", the server's order JSON carries a contract URL, and its
        // /contract/ route returns a one-page PDF naming the order number.
        d.click(R.id.tvViewContract)
        val pdf = next(d, PDFActivity::class.java)
        val bytes = pdf.viewModel.value.pdfPageLiveData
        waitFor { bytes.value != null }
        assertTrue(String(bytes.value!!).let { it.startsWith("%PDF") && it.contains("No. NO$k") })
        val cancel = detail(c)
        cancel.click(R.id.tvOrderCancel)
        waitFor { cancel.isFinishing }
        assertEquals("5" to "订单已取消", server.orders[c]!!.status to toast())
        val receive = detail(r)
        // r has offline "0", so confirming receipt gives status "16".
        receive.click(R.id.tvReceive)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()
        waitFor { receive.isFinishing }
        assertEquals("16" to "已确认收货", server.orders[r]!!.status to toast())
    }

    @Test
    fun applyRefundWithPicturesAndLogistics() {
        login()
        val o = order("16")
        val a = refundScreen(o)
        a.type(R.id.reasonEt, "尺寸不合适")
        a.type(R.id.logisticsNoEt, "SF1")
        pick(a, 2)
        waitFor { pictures(a).getRealItem().size == 2 }
        a.click(R.id.submitTv)
        waitFor { a.isFinishing }
        // The server stores the whole submitted form; reason_img is expected to list the pictures
        // separated by commas, so splitting counts them.
        val refund = server.orders[o]!!.refund!!
        assertEquals(listOf("0", "尺寸不合适", "SF1", "2"), listOf(refund["return_type"], refund["reason"], refund["express_number"], "${refund["reason_img"]!!.split(",").size}"))
        assertEquals("1" to "申请成功", server.orders[o]!!.returnStatus to toast())
    }

    @Test
    fun refundFormTypeReasonAndAtMostThreePictures() {
        login()
        val o = order("7")
        val a = refundScreen(o)
        a.click(R.id.typeTv)
        shadowOf(app).latestPopupWindow.contentView.tap(R.id.refundTv)
        assertEquals("我要退款" to View.GONE, a.text(R.id.typeTv) to a.findViewById<View>(R.id.logisticsNoLl).visibility)
        // Typed into the hidden logistics row; the final form must carry no express_number.
        a.type(R.id.logisticsNoEt, "SF1")
        // A reason of only spaces is refused with a toast and nothing is sent, which the null
        // refund check below confirms.
        a.type(R.id.reasonEt, "  ")
        a.click(R.id.submitTv)
        assertEquals("请输入退款原因", toast())
        // While the test holds the server's monitor, its request handler, which locks the same
        // object, cannot answer. So both picks, four pictures in all, arrive before any request
        // the first pick triggered completes.
        synchronized(server) { pick(a, 2); pick(a, 2, content = true) }
        waitFor { pictures(a).getRealItem().size == 3 }
        // data.size equals the three real pictures, so a full grid has no add cell.
        assertEquals(3 to null, pictures(a).data.size to server.orders[o]!!.refund)
        a.findViewById<RecyclerView>(R.id.mRecyclerView).getChildAt(0).tap(R.id.ivDelete)
        pick(a, 2)
        waitFor { pictures(a).getRealItem().size == 3 }
        a.type(R.id.reasonEt, "不想要了")
        a.click(R.id.submitTv)
        waitFor { a.isFinishing }
        val refund = server.orders[o]!!.refund!!
        assertEquals(listOf("1", null, "3"), listOf(refund["return_type"], refund["express_number"], "${refund["reason_img"]!!.split(",").size}"))
    }

    @Test
    fun freightShowsFixedCourier() {
        FreightActivity.start(app, "1")
        val f = launch(FreightActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals(listOf("快递公司：顺丰快递", "快递单号：1560899279372", "李明", "13800000000", "配送中"),
            listOf(R.id.tvFreightName, R.id.tvFreightNo, R.id.tvRiderName, R.id.tvRiderMobile, R.id.tvFreightStatus).map { f.text(it) })
    }

    @Test
    fun savePictureIntoGallery() {
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("$EXTERNAL_CONTENT_URI/1"), out)
        val vm = OrderViewModel()
        // The server's /img/ route answers every name with the same generated PNG.
        vm.savePicture(app, "${server.url}/img/goods1.png")
        waitFor { vm.showMessageLiveData.value != null }
        assertEquals("图片已保存到相册", vm.showMessageLiveData.value)
        assertEquals(EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.single().uri)
        // A PNG file starts with one byte followed by the letters PNG, so bytes 1 to 3 identify
        // the copy.
        assertEquals("PNG", String(out.toByteArray(), 1, 3))
    }
}
