/*
 * Robolectric tests of the Mine tab and the screens it opens. Every test is signed in as
 * "13900000000" by the @Before method. user is a getter that reads the server record on each
 * access, so tests can change it before a screen loads and check it after a save. row() lets the
 * main looper run one second before reading a row, so the list is laid out; rows() counts adapter
 * data, not views. started() removes the intent it returns, so each check sees only the intent
 * from the latest click.
 */
package com.brararo.jewelry.mine

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.R
import com.brararo.jewelry.ShopTest
import com.brararo.jewelry.bus.AddressChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.bus.ThirdLoginEvent
import com.brararo.jewelry.config.COMMON_INFO
import com.brararo.jewelry.config.COMMON_KEY
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.module.login.LoginTypeActivity
import com.brararo.jewelry.module.login.WebViewActivity
import com.brararo.jewelry.module.main.MainActivity
import com.brararo.jewelry.module.mine.*
import com.brararo.jewelry.module.mine.address.AddressActivity
import com.brararo.jewelry.module.mine.agent.AddProxyActivity
import com.brararo.jewelry.module.mine.agent.AgentCenterActivity
import com.brararo.jewelry.module.mine.auth.AuthActivity
import com.brararo.jewelry.module.order.MineBillActivity
import com.brararo.jewelry.module.order.OrderListActivity
import com.brararo.jewelry.module.product.ProductDetailActivity
import com.brararo.jewelry.utils.getToken
import com.brararo.jewelry.viewmodel.MineViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class MineTest : ShopTest() {

    private val me = "13900000000"
    /**
     * Looked up again on every read; the !! fails the test if the signed-in user is missing on the
     * server.
     */
    private val user get() = server.user(me)!!

    @Before
    fun signIn() = login(me)

    private fun popup() = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView

    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    private fun Activity.rows(id: Int = R.id.recyclerView) = (findViewById<RecyclerView>(id).adapter as BaseQuickAdapter<*, *>).data.size

    private fun Activity.row(i: Int, id: Int = R.id.recyclerView): View {
        // Advances the main looper by one second, running every task due in that time, before the
        // row's view holder is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun minePageShowsUserAndOpensEachEntry() {
        // Marks the agreement as accepted so no popup covers the tabs.
        app.getSharedPreferences(COMMON_INFO, 0).edit().putBoolean(COMMON_KEY, true).commit()
        user.avatar = "/img/me.png"
        val c = controller(MainActivity::class.java)
        val main = c.get()
        main.click(R.id.tvMine)
        waitFor { main.text(R.id.tv_mine_nick) == "老顾客" && main.findViewById<ImageView>(R.id.img_mine_avatar).drawable != null }
        val dot = main.findViewById<View>(R.id.view_mine_news)
        assertTrue(dot.isVisible)
        user.msgs.forEach { it.read = true }
        // Pausing and resuming the screen reloads the unread state, so the dot hides once every
        // message is read.
        c.pause().resume()
        waitFor { !dot.isVisible }
        mapOf(
            R.id.rl_mine_info to AccountActivity::class, R.id.img_mine_message to NewsActivity::class,
            R.id.tv_mine_order to OrderListActivity::class, R.id.tv_mine_bill to MineBillActivity::class,
            R.id.tv_mine_auth to AuthActivity::class, R.id.tv_mine_address to AddressActivity::class,
            R.id.tv_mine_collection to CollectionActivity::class, R.id.tv_mine_call to CallActivity::class,
            R.id.tv_mine_set to SetActivity::class, R.id.tv_mine_agent to AgentCenterActivity::class,
            R.id.tv_mine_superior to AddProxyActivity::class,
        ).forEach { (id, cls) ->
            main.click(id)
            // Each entry's click is checked against the next intent alone, because started()
            // removes intents from the queue as it reads them.
            assertEquals(cls.java.name, started(main)?.component?.className)
        }
    }

    @Test
    fun accountSavesNicknameAndUploadedAvatar() {
        val a = launch(AccountActivity::class.java)
        val save = a.findViewById<View>(R.id.btn_account_save)
        waitFor { a.text(R.id.et_account_nick) == "老顾客" }
        // Save stays disabled until the avatar or the nickname changes, and an empty nickname
        // disables it again.
        assertFalse(save.isEnabled)
        // With both permissions granted, tapping the avatar starts an ACTION_GET_CONTENT picker
        // for a result, with no permission prompt.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA)
        a.click(R.id.rl_account_avatar)
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val file = File(app.cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picked file is uploaded. The upload result sets premisesPermitsLiveData, which
        // enables Save.
        waitFor { a.viewModel.value.premisesPermitsLiveData.value != null }
        assertTrue(save.isEnabled)
        a.type(R.id.et_account_nick, "")
        assertFalse(save.isEnabled)
        a.type(R.id.et_account_nick, "金粉")
        assertTrue(save.isEnabled)
        a.click(R.id.btn_account_save)
        waitFor { a.isFinishing }
        assertEquals("金粉", user.nickname)
        // The saved avatar is the server path of the upload, not the local file.
        assertTrue(user.avatar!!.startsWith("/upload/"))
    }

    @Test
    fun authChecksNameAndIdCardThenShowsDonePopup() {
        val a = launch(AuthActivity::class.java)
        val hint = { id: Int -> a.findViewById<EditText>(id).hint.toString() }
        a.click(R.id.btn_auth_put)
        // An empty field's error toast is that field's own hint text.
        assertEquals(hint(R.id.et_auth_name), toast())
        a.type(R.id.et_auth_name, "张三")
        a.click(R.id.btn_auth_put)
        assertEquals(hint(R.id.et_auth_idcard), toast())
        // 17 characters are rejected and the server keeps no real name. The 18-character number
        // ending in X is accepted.
        a.type(R.id.et_auth_idcard, "11010519491231002")
        a.click(R.id.btn_auth_put)
        assertEquals("请输入正确的身份证号", toast())
        assertNull(user.realName)
        a.type(R.id.et_auth_idcard, "11010519491231002X")
        a.click(R.id.btn_auth_put)
        waitFor { popup()?.findViewById<View>(R.id.btn_popup_auth_done) != null }
        assertEquals("张三" to "11010519491231002X", user.realName to user.idCard)
        popup()!!.findViewById<View>(R.id.btn_popup_auth_done).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun collectionEditModeRemovesSelectedGoods() {
        user.likes += listOf("1", "2")
        val a = launch(CollectionActivity::class.java)
        waitFor { a.rows() == 2 }
        // Outside edit mode, tapping a row opens product detail.
        a.row(0).performClick()
        assertEquals(ProductDetailActivity::class.java.name, started(a).component!!.className)
        a.click(R.id.tbRight)
        assertEquals("完成", a.text(R.id.tbRight))
        a.click(R.id.tvDelete)
        assertEquals("请选择商品", toast())
        // In edit mode, tapping only selects the row. Row 0 holds goods "2", so deleting it leaves
        // the likes list as ["1"], and the Delete button hides afterwards.
        a.row(0).performClick()
        assertNull(started(a))
        assertTrue(a.row(0).findViewById<View>(R.id.ivSelect).isSelected)
        a.click(R.id.tvDelete)
        waitFor { a.rows() == 1 }
        assertEquals(listOf("1"), user.likes)
        assertFalse(a.findViewById<View>(R.id.tvDelete).isVisible)
    }

    @Test
    fun newsTapMarksRead() {
        val a = launch(NewsActivity::class.java)
        waitFor { a.rows() == 1 }
        assertTrue(a.row(0).findViewById<View>(R.id.view_news_news).isVisible)
        // Tapping a message marks it read on the server and hides its unread dot.
        a.row(0).performClick()
        waitFor { user.msgs[0].read && !a.row(0).findViewById<View>(R.id.view_news_news).isVisible }
    }

    @Test
    fun callListsServerNumbersAndDials() {
        val a = launch(CallActivity::class.java)
        waitFor { a.rows() == 2 }
        a.row(1).performClick()
        // Each row dials its number from the server with ACTION_DIAL. Row 1 is 021-61234567.
        started(a).let { assertEquals(Intent.ACTION_DIAL to "tel:021-61234567", it.action to it.dataString) }
    }

    @Test
    fun settingsAboutUpdateAgreementsAndLogout() {
        val s = launch(SetActivity::class.java)
        s.click(R.id.tvAbout)
        val a = next(s, AboutActivity::class.java)
        assertEquals("当前版本：1.0.0", a.text(R.id.tv_about_version))
        // The installed version is 1.0.0 and the server offers 1.1.0. The update popup appears
        // only when the row is tapped, and its button opens the server's APK URL.
        waitFor { a.text(R.id.tv_about_update) == "发现新版本1.1.0" }
        assertNull(popup())
        a.click(R.id.rl_about_update)
        waitFor { popup()?.findViewById<View>(R.id.btnUpdate) != null }
        popup()!!.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("${server.url}/download/app.apk", started(a).dataString)
        // The agreement and privacy rows open WebViewActivity with type 1 and type 2.
        listOf(R.id.tv_about_agreement to 1, R.id.tv_about_privacy to 2).forEach { (id, type) ->
            a.click(id)
            started(a).let { assertEquals(WebViewActivity::class.java.name to type, it.component!!.className to it.getIntExtra(Constant.EXTRA_KEY, 0)) }
        }
        // Logging out clears the token and opens LoginTypeActivity.
        s.click(R.id.tvLogout)
        assertEquals(LoginTypeActivity::class.java.name, started(s).component!!.className)
        assertNull(app.getToken())
    }

    @Test
    fun aboutOnSameVersionSaysLatest() {
        // Version code 2 makes the app's version match the server's. Loading shows no toast; the
        // "already latest" toast appears only on tap, and the update dot stays hidden.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        val a = launch(AboutActivity::class.java)
        waitFor { a.viewModel.value.updateSuccessLiveData.value != null }
        assertNull(toast())
        a.click(R.id.rl_about_update)
        waitFor { toast() == "当前已是最新版本" }
        assertFalse(a.findViewById<View>(R.id.updateBall).isVisible)
    }

    @Test
    fun addressesAddThenPick() {
        val a = launch(AddressActivity::class.java)
        a.click(R.id.tvAdd)
        a.click(R.id.tvAdd)
        // The incomplete-address toast appears after the second tap with the fields still empty.
        assertEquals("请填写完整的地址信息", toast())
        mapOf(R.id.etName to "张三", R.id.etMobile to "13900000000", R.id.etProvince to "浙江省", R.id.etCity to "杭州市",
            R.id.etDistrict to "西湖区", R.id.etAddress to "文三路1号").forEach { (id, v) -> a.type(id, v) }
        a.click(R.id.tvAdd)
        waitFor { a.rows(R.id.rvAddress) == 1 }
        assertEquals("文三路1号", user.addresses.single()["address"])
        // Subscribes before the picker opens so the posted AddressChangeEvent is captured.
        val picked = RxBus.toObservable(AddressChangeEvent::class.java).test()
        // Passing "1" opens the list in pick mode. Tapping an address posts it on RxBus and
        // finishes the screen.
        AddressActivity.startActivity(a, "1")
        val p = next(a, AddressActivity::class.java)
        waitFor { p.rows(R.id.rvAddress) == 1 }
        p.row(0, R.id.rvAddress).performClick()
        assertEquals("张三", picked.values().single().address!!.name)
        assertTrue(p.isFinishing)
    }

    @Test
    fun mineViewModelChangesPasswordMobileAndBindsWeChat() {
        val u = user
        val vm = MineViewModel()
        vm.sendCode("forget", me)
        waitFor { vm.codeTicketLiveData.value != null }
        // Resetting the password needs the ticket returned by sendCode as well as the SMS code.
        vm.forgetPasswd(me, server.smsCode(me)!!, "87654321", vm.codeTicketLiveData.value!!.ticket!!)
        waitFor { vm.editInfoData.value == true }
        assertEquals("87654321", u.password)
        val ticket = vm.codeTicketLiveData.value
        vm.sendCode("bind", "13700000000")
        // Waits for a new ticket instance (!==), because the old value is already set.
        waitFor { vm.codeTicketLiveData.value !== ticket }
        // Reset to false so the wait below sees the bind result and not the earlier success.
        vm.editInfoData.value = false
        vm.bindMobile("13700000000", server.smsCode("13700000000")!!)
        waitFor { vm.editInfoData.value == true }
        assertEquals("13700000000", u.mobile)
        vm.subscribeWeChatBind()
        Thread.sleep(500) // the bus subscription is made on an io thread
        // A successful third-party login event binds openid "wx-" plus its code to the current
        // user.
        RxBus.post(ThirdLoginEvent(true, "w1"))
        waitFor { vm.bindLiveData.value == true }
        assertEquals("wx-w1", u.openid)
    }
}
