package com.brararo.jewelry.cart

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.R
import com.brararo.jewelry.ShopTest
import com.brararo.jewelry.bus.CartChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.module.car.CartFragment
import com.brararo.jewelry.module.car.OrderSubmitActivity
import com.brararo.jewelry.module.car.SelectPayActivity
import com.brararo.jewelry.module.home.HomeFragment
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.module.mine.address.AddressActivity
import com.brararo.jewelry.module.order.OrderConfirmActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Gives null while position i has no view holder laid out; callers poll it with waitFor.
 */
internal fun View.row(list: Int, i: Int) = findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)?.itemView

@Config(qualifiers = "h4000dp")
class CartTest : ShopTest() {

    private val me get() = server.user("13900000000")!!

    /**
     * Logs in before touching the cart, since me reads the logged-in user from the server. The
     * cart fragment is found by tag "2" after the cart tab is clicked.
     */
    private fun cart(vararg ids: String): Pair<MainActivity, CartFragment> {
        login()
        me.cart += ids
        val main = launch(MainActivity::class.java)
        main.click(R.id.tvCart)
        val f = main.supportFragmentManager.findFragmentByTag("2") as CartFragment
        waitFor { f.mutableList.size == ids.size }
        return main to f
    }

    private fun CartFragment.tap(i: Int) {
        // Waits for the row to be laid out, then clicks its ivState toggle.
        waitFor { view!!.row(R.id.recyclerView, i) != null }
        view!!.row(R.id.recyclerView, i)!!.findViewById<View>(R.id.ivState).performClick()
    }

    private fun CartFragment.click(id: Int) = view!!.findViewById<View>(id).performClick()
    private fun CartFragment.total() = view!!.findViewById<TextView>(R.id.tvTotal).text.toString()
    private fun Activity.pay(i: Int) = window.decorView.row(R.id.rvPayType, i)

    /**
     * Waits for a started activity, then requires it to be OrderConfirmActivity and returns the
     * string it was sent as EXTRA_KEY_SECOND.
     */
    private fun confirmed(a: Activity): String? {
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        return next(a, OrderConfirmActivity::class.java).intent.getStringExtra("EXTRA_KEY_SECOND")
    }

    @Test
    fun selectTotalDeleteAndGoShopping() {
        val (main, f) = cart("1", "2", "3")
        f.tap(0)
        // Rows list the newest cart entry first, so row 0 is goods "3" at 3,150.00. Selecting all
        // adds goods 1 and 2, which together come to 3,640.00, for 6,790.00.
        assertEquals("3,150.00", f.total())
        f.click(R.id.tvAll)
        assertEquals("6,790.00", f.total())
        f.click(R.id.tbRight)
        f.click(R.id.tvDelete)
        waitFor { f.mutableList.isEmpty() }
        assertEquals(listOf<String>(), me.cart)
        // Once the cart is empty, btSkip takes the user back to the home tab.
        f.click(R.id.btSkip)
        waitFor { main.supportFragmentManager.fragments.single { it.isVisible } is HomeFragment }
    }

    @Test
    fun pagedDeleteOfSelectedIdsAndReloadOnChange() {
        val (_, f) = cart(*(1..12).map { "$it" }.toTypedArray())
        f.click(R.id.tbRight)
        // Deleting with nothing selected only toasts.
        f.click(R.id.tvDelete)
        assertEquals("请选择商品", toast())
        // Rows run 12 down to 1, so positions 0 and 11 are goods "12" and "1". Deleting them
        // leaves 2..11 on the server and 10 rows with load-more off.
        f.tap(0)
        f.tap(11)
        f.click(R.id.tvDelete)
        val pages = (f.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>).loadMoreModule
        waitFor { f.mutableList.size == 10 && !pages.isEnableLoadMore }
        assertEquals((2..11).map { "$it" }, me.cart)
        me.cart += "12"
        // Adding "12" on the server and posting CartChangeEvent reloads the list, which shows the
        // newest entry first.
        RxBus.post(CartChangeEvent())
        waitFor { f.mutableList.size == 11 }
        assertEquals((12 downTo 2).map { "$it" }, f.mutableList.map { it.id })
    }

    @Test
    fun submitWithAddressAddedAndPicked() {
        val (main, f) = cart("1", "2")
        f.click(R.id.tvAll)
        f.click(R.id.tvBill)
        val s = next(main, OrderSubmitActivity::class.java)
        // The third pay-type row appearing marks the screen as loaded.
        waitFor { s.pay(2) != null }
        assertEquals("¥3,640.00", s.text(R.id.tvOrderTotal))
        s.click(R.id.tvBuy)
        assertEquals("请选择收货地址", toast())
        s.click(R.id.frameAddress)
        val a = next(s, AddressActivity::class.java)
        a.click(R.id.tvAdd)
        listOf(R.id.etName to "张三", R.id.etMobile to "13900000000", R.id.etProvince to "浙江省", R.id.etCity to "杭州市",
            R.id.etDistrict to "西湖区", R.id.etAddress to "文三路1号").forEach { (id, v) -> a.type(id, v) }
        a.click(R.id.tvAdd)
        waitFor { a.window.decorView.row(R.id.rvAddress, 0) != null }
        a.window.decorView.row(R.id.rvAddress, 0)!!.performClick()
        // Picking the new address fills the submit screen and finishes AddressActivity.
        waitFor { s.text(R.id.tvName) == "张三" }
        assertTrue(a.isFinishing)
        s.pay(1)!!.performClick()
        s.type(R.id.etRemark, "周末送")
        s.click(R.id.tvBuy)
        assertEquals("0", confirmed(s))
        val o = server.orders.values.single()
        // The goods go in list order, "2" then "1", followed by pay type "1" from row 1, the
        // remark and the street. The cart is emptied afterwards.
        assertEquals(listOf("2", "1", "2", "周末送", "文三路1号"), o.goods.map { it["id"].asString } + listOf(o.payType, o.remark, o.address["address"]))
        assertEquals(listOf<String>(), me.cart)
    }

    @Test
    fun instalmentThroughSelectPayAndNoGoods() {
        val (main, f) = cart("5")
        me.addresses += mutableMapOf("id" to "a1", "name" to "张三", "is_default" to "1")
        // An empty goods array refuses to buy with "没有商品", even with a default address filled in.
        val none = launch(OrderSubmitActivity::class.java, Intent(app, OrderSubmitActivity::class.java).putExtra("EXTRA_KEY", arrayOf<Goods>()))
        waitFor { none.text(R.id.tvName) == "张三" }
        none.click(R.id.tvBuy)
        assertEquals("没有商品", toast())
        f.tap(0)
        server.down = true
        f.click(R.id.tvBill)
        val failed = next(main, OrderSubmitActivity::class.java)
        // With the server down, the real submit screen's load fails with a message. Buying after
        // choosing an address then starts nothing.
        waitFor { failed.viewModel.value.showMessageLiveData.value != null }
        server.down = false
        failed.click(R.id.frameAddress)
        next(failed, AddressActivity::class.java).window.decorView.run { waitFor { row(R.id.rvAddress, 0) != null }; row(R.id.rvAddress, 0)!!.performClick() }
        waitFor { failed.text(R.id.tvName) == "张三" }
        failed.click(R.id.tvBuy)
        assertNull(shadowOf(failed).nextStartedActivity)
        f.click(R.id.tvBill)
        val s = next(main, OrderSubmitActivity::class.java)
        waitFor { s.text(R.id.tvName) == "张三" && s.pay(2) != null }
        s.pay(2)!!.performClick()
        s.click(R.id.tvBuy)
        // Pay row 2 leads to SelectPayActivity, and no order exists on the server until a way is
        // chosen there.
        val p = next(s, SelectPayActivity::class.java)
        assertTrue(server.orders.isEmpty())
        p.click(R.id.stageTv)
        p.click(R.id.btnConfirm)
        assertEquals("1", confirmed(p))
        val o = server.orders.values.single()
        // Choosing stages stores pay type "3", offline "1" and 12 stages, and the confirm screen
        // gets "1".
        assertEquals(listOf("3", "1", 12), listOf(o.payType, o.offline, o.stages))
    }
}
