/*
 * Robolectric tests of the home tab, city switching, search, categories and product detail, run
 * against the test server set up by ShopTest. Three private extensions find a RecyclerView's
 * BaseQuickAdapter, read its data as Goods, and click a bound row. Each test launches a screen,
 * waits for the asynchronous load, then checks counts and texts against what the server returns.
 * Tests that need a user call login() and then edit the server record for "13900000000", for
 * example clearing invite, to steer the flow. next() checks which screen the flow moves to.
 */
package com.brararo.jewelry.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.brararo.jewelry.R
import com.brararo.jewelry.ShopTest
import com.brararo.jewelry.entity.Goods
import com.brararo.jewelry.module.car.CartActivity
import com.brararo.jewelry.module.car.OrderSubmitActivity
import com.brararo.jewelry.module.home.CityActivity
import com.brararo.jewelry.module.home.SearchActivity
import com.brararo.jewelry.module.login.InviteCodeActivity
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.module.product.ProductDetailActivity
import com.brararo.jewelry.module.sort.SortListActivity
import com.brararo.jewelry.utils.getCityData
import com.brararo.jewelry.utils.getToken
import com.brararo.jewelry.viewmodel.HomeViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeTest : ShopTest() {

    /**
     * Looks up the RecyclerView with the given id under root and returns its adapter. root
     * defaults to the decor view; passing a fragment's view narrows the lookup where several
     * screens reuse R.id.recyclerView. The cast throws if the adapter is not a BaseQuickAdapter.
     */
    private fun Activity.list(id: Int = R.id.recyclerView, root: View = window.decorView) =
        root.findViewById<RecyclerView>(id).adapter as BaseQuickAdapter<*, *>

    /**
     * The cast is unchecked, so a list holding other item types fails only when an element is read
     * as Goods.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Activity.goods() = list().data as List<Goods>

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so the !!
     * fails the test when the position is off screen or not yet bound.
     */
    private fun Activity.tap(position: Int, id: Int = R.id.recyclerView, root: View = window.decorView) {
        val rv = root.findViewById<RecyclerView>(id)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor { true }
    }

    @Test
    fun homeShowsBannerTabsGoodsAndCity() {
        val main = launch(MainActivity::class.java)
        val banner = main.findViewById<FrameLayout>(R.id.banner).getChildAt(0) as ViewPager2
        // Waits for both the first page of 10 goods and the banner's ViewPager2 adapter, because
        // the assertions below read both of them.
        waitFor { main.goods().size == 10 && banner.adapter != null }
        assertEquals("上海市", main.text(R.id.cityTv))
        assertEquals(3, main.findViewById<TabLayout>(R.id.topTabLayout).tabCount)
        assertEquals(3, banner.adapter!!.itemCount)
        // Loading more appends the second page of 6 items, so the list grows to 10 + 6 = 16. After
        // that short page, load more is switched off.
        main.list().loadMoreModule.loadMoreToLoading()
        waitFor { main.goods().size == 16 }
        assertFalse(main.list().loadMoreModule.isEnableLoadMore)
        // Refreshing replaces the list with the first page again, so the count returns to 10
        // instead of growing.
        main.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh(0)
        waitFor { main.goods().size == 10 }
        // Selecting the third tab (index 2) reloads the list with that tab's goods, 6 items.
        main.findViewById<TabLayout>(R.id.topTabLayout).getTabAt(2)!!.select()
        waitFor { main.goods().size == 6 }
        main.tap(0)
        // The tapped Goods reaches ProductDetailActivity as the serializable "EXTRA_KEY" extra. Id
        // "5" is the first goods in that tab.
        assertEquals("5", next(main, ProductDetailActivity::class.java).intent.let { (it.getSerializableExtra("EXTRA_KEY") as Goods).id })
    }

    @Test
    fun pageAdvancesOnlyOnSuccess() {
        val vm = HomeViewModel()
        vm.getIndex(true, 0, 1)
        waitFor { vm.listLiveData.value?.size == 10 }
        assertEquals(2, vm.page)
        server.down = true
        vm.getIndex(false, 0, 1)
        waitFor { vm.showMessageLiveData.value != null }
        assertEquals(2, vm.page)
        server.down = false
        vm.getIndex(false, 0, 1)
        waitFor { vm.listLiveData.value?.size == 6 }
        assertEquals(3, vm.page)
    }

    @Test
    fun cityListChangesCityAndReloadsHomeCartMine() {
        login()
        val main = launch(MainActivity::class.java) as MainActivity
        // Visiting tabs 2 and 3 creates their fragments before the city changes. The cart fragment
        // is looked up below by tag "2", and findFragmentByTag would return null had it never been
        // shown.
        main.jumpIndex(2); main.jumpIndex(3); main.jumpIndex(0)
        waitFor { main.goods().size == 10 }
        // These server-side edits are made after the pages have loaded, so they appear only if
        // changing the city reloads the cart and mine pages.
        server.user("13900000000")!!.apply { nickname = "新名字"; cart += "2" }
        main.click(R.id.cityTv)
        val city = next(main, CityActivity::class.java)
        waitFor { city.list().itemCount == 3 }
        // The third city in the list is the one stored below as 深圳市 with id 3.
        city.tap(2)
        city.click(R.id.btnConfirm)
        waitFor { city.isFinishing }
        assertEquals("深圳市", app.getCityData()!!.city_name)
        assertEquals(3, server.user("13900000000")!!.city)
        // Changing the city also replaces the local token with the server user's current one.
        assertEquals(server.user("13900000000")!!.token, app.getToken())
        waitFor { main.text(R.id.cityTv) == "深圳市" }
        val cart = main.supportFragmentManager.findFragmentByTag("2")!!.requireView()
        waitFor { main.list(R.id.recyclerView, cart).data.size == 1 }
        waitFor { main.text(R.id.tv_mine_nick) == "新名字" }
        // A new view model reads the changed city, which shows the choice is stored and not just
        // displayed.
        val vm = HomeViewModel().apply { getCity() }
        waitFor { vm.currentCityLiveData.value?.city == "深圳市" }
    }

    @Test
    fun homeDialogChangesCityAfterInviteCode() {
        login()
        // With an empty invite code and a server-side city of 2, launching home shows a dialog
        // naming 杭州市. Confirming it routes through InviteCodeActivity, and the local city becomes
        // id 2 only after a code is entered.
        server.user("13900000000")!!.apply { invite = ""; city = 2 }
        val main = launch(MainActivity::class.java)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("杭州市" in dialog.findViewById<TextView>(R.id.contentTv).text)
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val invite = next(main, InviteCodeActivity::class.java)
        invite.type(R.id.etInviteCode, "888888")
        invite.click(R.id.btnConfirm)
        waitFor { invite.isFinishing && app.getCityData()?.id == 2 }
        assertEquals("888888", server.user("13900000000")!!.invite)
        waitFor { main.text(R.id.cityTv) == "杭州市" }
    }

    @Test
    fun cityListAsksInviteCodeFirst() {
        login()
        server.user("13900000000")!!.invite = ""
        val main = launch(MainActivity::class.java)
        waitFor { main.goods().isNotEmpty() }
        main.click(R.id.cityTv)
        val city = next(main, CityActivity::class.java)
        // Without an invite code, confirming a city opens InviteCodeActivity instead of applying
        // the choice. Both screens finish only once the code is accepted.
        city.tap(1)
        city.click(R.id.btnConfirm)
        waitFor { shadowOf(city).peekNextStartedActivity() != null }
        val invite = next(city, InviteCodeActivity::class.java)
        invite.type(R.id.etInviteCode, "888888")
        invite.click(R.id.btnConfirm)
        waitFor { invite.isFinishing && city.isFinishing }
        assertEquals(2, app.getCityData()!!.id)
        assertEquals(2, server.user("13900000000")!!.city)
    }

    @Test
    fun searchFindsGoodsPagedAndOpensDetail() {
        val main = launch(MainActivity::class.java)
        main.click(R.id.tvSearch)
        val search = next(main, SearchActivity::class.java)
        search.type(R.id.etSearch, "金")
        search.click(R.id.tvSearch)
        // The search returns 10 results, and loading more adds 2. Every result has "金" in its name
        // or its specs.
        waitFor { search.goods().size == 10 }
        search.list().loadMoreModule.loadMoreToLoading()
        waitFor { search.goods().size == 12 }
        assertTrue(search.goods().all { "金" in it.name!! || "金" in it.specs!! })
        search.tap(0)
        next(search, ProductDetailActivity::class.java)
    }

    @Test
    fun categoriesOpenGoodsOfSubCategory() {
        val main = launch(MainActivity::class.java)
        main.click(R.id.tvSort)
        waitFor { main.list(R.id.rvSort).itemCount == 3 }
        main.tap(1, R.id.rvSort)
        val pager = main.findViewById<ViewPager2>(R.id.vpSlave)
        // Tapping category 1 moves the vpSlave pager to page 1.
        assertEquals(1, pager.currentItem)
        // The visible top-level fragment is the category tab. ViewPager2's FragmentStateAdapter
        // tags its pages "f" plus the item id, so "f1" is the page shown for item 1.
        val page = (main as AppCompatActivity).supportFragmentManager.fragments.first { it.isVisible }
            .childFragmentManager.findFragmentByTag("f1")!!.requireView()
        waitFor { main.list(R.id.recyclerView, page).itemCount == 2 }
        main.tap(1, R.id.recyclerView, page)
        val sorted = next(main, SortListActivity::class.java)
        // The exact names and order come from the server. With only 2 goods, the first page is
        // short and load more is off.
        waitFor { sorted.goods().map { it.name } == listOf("阳绿平安扣吊坠", "翡翠如意吊坠") }
        assertFalse(sorted.list().loadMoreModule.isEnableLoadMore)
        sorted.tap(0)
        next(sorted, ProductDetailActivity::class.java)
    }

    /**
     * Opens the detail screen with a Goods that carries only an id, so every field asserted later
     * is loaded by the screen itself.
     */
    private fun detail(id: String) = launch(
        ProductDetailActivity::class.java,
        Intent(app, ProductDetailActivity::class.java).putExtra("EXTRA_KEY", Goods(id = id))
    )

    @Test
    fun productDetailLikeCartAndBuy() {
        login()
        val d = detail("1")
        waitFor { d.text(R.id.tvName) == "足金素圈戒指" }
        assertEquals(3, d.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        // The price is shown with thousands grouping and two decimals, for example 1280 becomes
        // "1,280.00".
        assertEquals("1,280.00", d.text(R.id.tvPrice))
        assertEquals("足金999 3.1g", d.text(R.id.tvNorm))
        val web = d.findViewById<FrameLayout>(R.id.container).getChildAt(0) as WebView
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:callJS(\"<h3>足金素圈戒指"))
        assertTrue("function callJS(html)" in app.assets.open("local/local.html").reader().readText())
        // Each tap toggles the like. Both the selected state and the server's likes list follow
        // the toggle.
        d.click(R.id.tvCollect)
        waitFor { d.findViewById<View>(R.id.tvCollect).isSelected }
        assertEquals(listOf("1"), server.user("13900000000")!!.likes)
        d.click(R.id.tvCollect)
        waitFor { !d.findViewById<View>(R.id.tvCollect).isSelected }
        assertTrue(server.user("13900000000")!!.likes.isEmpty())
        d.click(R.id.tvJoin)
        waitFor { d.text(R.id.tvCartNumber) == "1" }
        assertEquals(listOf("1"), server.user("13900000000")!!.cart)
        // A second add does not create a duplicate. The screen shows a toast, and both the badge
        // and the server cart stay at one item.
        d.click(R.id.tvJoin)
        waitFor { toast() == "商品已在购物车中" }
        assertEquals("1", d.text(R.id.tvCartNumber))
        d.click(R.id.tvCart)
        next(d, CartActivity::class.java)
        d.click(R.id.tvBuy)
        next(d, OrderSubmitActivity::class.java)
    }

    @Test
    fun outOfStockShowsMessageAndCloses() {
        // Goods "10" is out of stock on the server. The screen shows the no_stock toast and closes
        // itself.
        val d = detail("10")
        waitFor { d.isFinishing }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_stock)))
    }
}
