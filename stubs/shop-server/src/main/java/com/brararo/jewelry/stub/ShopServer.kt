// Stand-in for the shop's server: the app's whole API on 127.0.0.1, its state in memory, for tests and local runs.
package com.brararo.jewelry.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

class Fail(val code: Int, msg: String) : Exception(msg)

class ShopServer(private val port: Int = 0, dataFile: String? = null) {

    class User(val id: Int, var mobile: String?) {
        var password: String? = null
        var token: String? = null
        var openid: String? = null
        var nickname = "用户" + (mobile?.takeLast(4) ?: id)
        var avatar: String? = null
        var city = 1
        var invite = ""
        var code = ""
        var agent = "4"
        var level = 1
        var money = 0.0
        var profit = 0.0
        var realName: String? = null
        var idCard: String? = null
        var alipay: Pair<String, String>? = null
        val superiors = mutableListOf<User>()
        val cart = mutableListOf<String>()
        val likes = mutableListOf<String>()
        val addresses = mutableListOf<MutableMap<String, String>>()
        val banks = mutableListOf<Map<String, String>>()
        val withdrawals = mutableListOf<Map<String, String?>>()
        val msgs = mutableListOf<Msg>()
    }

    class Msg(val id: Int, val title: String, val content: String, val time: String?, var read: Boolean = false)

    class Bill(val n: Int, val amount: Double, var due: Long, var paid: Long? = null, var payAmount: Double = 0.0) {
        val overdue get() = paid == null && due < System.currentTimeMillis()
    }

    class Order(
        val id: String, val num: String, val user: User, val goods: List<JsonObject>, val address: Map<String, String>,
        val payType: String, val offline: String, val remark: String?, val stages: Int, val total: Double
    ) {
        var status = "1"
        var returnStatus = "0"
        var refund: Map<String, String>? = null
        var proxy: User? = null
        val created = System.currentTimeMillis()
        var delivered: Long? = null
        var received: Long? = null
        var express: String? = null
        val bills = mutableListOf<Bill>()
        var pending: Pair<Double, Boolean>? = null
        val state get() = if (status == "11" || status == "12") (if (bills.any { it.overdue }) "12" else "11") else status
    }

    private class Route(val open: Boolean, val h: Call.() -> Any?)

    private inner class Call(val p: Map<String, String>, val files: List<Pair<String, ByteArray>>, val user: User?) {
        val me get() = user ?: throw Fail(401, "请先登录")
        fun q(k: String) = p[k].orEmpty()
        fun need(k: String, msg: String = "缺少参数$k") = p[k]?.takeIf { it.isNotBlank() } ?: throw Fail(400, msg)
        fun mobile(k: String = "mobile") = q(k).also { if (!it.matches(Regex("1\\d{10}"))) throw Fail(400, "请输入正确的手机号") }
        fun <T> List<T>.paged(): List<T> {
            val rows = p["rows"]?.toIntOrNull() ?: 10
            return drop(((p["page"]?.toIntOrNull() ?: 1) - 1) * rows).take(rows)
        }
        fun checkCode(m: String) {
            if (codes[m] != q("code") to q("ticket")) throw Fail(400, "验证码错误")
            codes.remove(m)
        }
        fun mine() = orders.values.filter { it.user === me }
        fun order() = orders[q("orders_id")]?.takeIf { it.user === me } ?: throw Fail(400, "订单不存在")
        fun bills() = mine().filter { q("orders_id").isBlank() || it.id == q("orders_id") }.flatMap { o -> o.bills.map { o to it } }
    }

    private val d = JsonParser.parseString(File(dataFile ?: "stubs/shop-server/shop-data.json").readText()).asJsonObject
    private val gson = Gson()
    private val goods = d.arr("goods").mapIndexed { i, g -> g.apply { addProperty("id", "${i + 1}") } }
    private val cities = d.arr("cities")
    private val stages = d["stages"].asInt
    private val days = d["stage_days"].asInt
    private val refundable = setOf("7", "8", "11", "12", "13", "14", "15", "16")
    val users = mutableListOf<User>()
    val orders = LinkedHashMap<String, Order>()
    private val codes = HashMap<String, Pair<String, String>>()
    private val uploads = HashMap<String, ByteArray>()
    private val stock = HashMap<String, Int>()
    private var seq = 0
    private var http: HttpServer? = null
    var url = ""
        private set

    /** While set, every call answers 503, as a server out of reach. */
    @Volatile
    var down = false

    init {
        reset()
    }

    fun start(): String = synchronized(this) {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        url = "http://127.0.0.1:${http!!.address.port}"
        println("[shop] stand-in listening on $url")
        url
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    fun smsCode(mobile: String): String? = synchronized(this) { codes[mobile]?.first }

    fun user(mobile: String): User? = synchronized(this) { users.find { it.mobile == mobile } }

    fun setAgentStatus(mobile: String, status: String) = synchronized(this) { user(mobile)!!.agent = status }

    fun audit(orderId: String, pass: Boolean) = synchronized(this) {
        val o = orders[orderId]!!.takeIf { it.status == "3" } ?: return@synchronized
        o.status = if (pass) "7" else "4"
        if (!pass) o.restock()
        o.user.notify("订单审核" + if (pass) "通过" else "未通过", "订单号${o.num}")
    }

    fun ship(orderId: String) = synchronized(this) {
        val o = orders[orderId]!!.takeIf { it.status == "7" } ?: return@synchronized
        o.status = "8"
        o.delivered = now()
        o.express = "SF" + (1000000000L + Random.nextLong(9000000000L))
        o.user.notify("订单已发货", "订单号${o.num}，运单号${o.express}")
    }

    fun reset() = synchronized(this) {
        users.clear(); orders.clear(); codes.clear(); uploads.clear(); seq = 0; down = false
        goods.forEach { stock[it.str("id")!!] = it["stock"].asInt }
        val seeds = d.arr("users")
        seeds.forEach { j ->
            newUser(j.str("mobile")).apply {
                password = j.str("password")
                nickname = j.str("nickname") ?: nickname
                code = j.str("code") ?: code
                agent = j.str("agent") ?: agent
            }
        }
        seeds.forEach { j -> j.str("invite")?.let { bind(user(j.str("mobile")!!)!!, it) } }
    }

    private val routes: Map<String, Route> = mapOf(
        "/api/common/upload" by {
            if (files.isEmpty()) throw Fail(400, "请选择图片")
            mapOf("url" to files.map { (name, bytes) -> "/upload/${++seq}.${name.substringAfterLast('.', "jpg")}".also { uploads[it] = bytes } })
        },
        "/aliyun/sms/sendSmsCode" pub {
            val m = mobile()
            val code = "%06d".format(Random.nextInt(1_000_000))
            val ticket = UUID.randomUUID().toString()
            codes[m] = code to ticket
            println("[shop] SMS (${q("scene")}) to $m: $code")
            mapOf("ticket" to ticket)
        },
        "/api/common/getConfigValue" pub {
            mapOf("value" to when (q("type")) { "1" -> text("privacy"); "2" -> text("invite"); else -> throw Fail(400, "未知的配置类型") })
        },

        "/api/login/login" pub {
            val u = when (q("login_type")) {
                "1" -> users.find { it.mobile == q("mobile") }?.takeIf { it.password != null && it.password == q("password") }
                    ?: throw Fail(400, "手机号或密码错误")
                "2" -> mobile().let { m -> checkCode(m); user(m) ?: newUser(m) }
                "4" -> mobile("token").let { m -> user(m) ?: newUser(m) }
                else -> throw Fail(400, "不支持的登录方式")
            }
            login(u)
        },
        "/api/login/weChatLogin" pub {
            val openid = "wx-" + need("code")
            login(users.find { it.openid == openid } ?: newUser(null).apply { this.openid = openid; nickname = "微信用户" })
        },
        "/api/login/setPassword" by { me.password = need("password", "请输入密码") },
        "/api/login/bindMobile" by {
            val m = mobile()
            checkCode(m)
            val other = user(m)
            if (other != null && other !== me) {
                other.openid = me.openid ?: other.openid
                other.token = me.token
                users.remove(me)
            } else me.mobile = m
        },
        "/api/login/bindInvite" by {
            bind(me, need("invite_code", "请输入邀请码"))
            q("city_id").toIntOrNull()?.let { me.city = city(it)["id"].asInt }
        },
        "/api/login/userAgreement" pub { mapOf("res" to text("agreement")) },
        "/api/login/forgetPassword" pub {
            val u = user(mobile()) ?: throw Fail(400, "该手机号未注册")
            checkCode(u.mobile!!)
            u.password = need("password", "请输入新密码")
        },

        "/api/home/getIndexBanner" pub { d.getAsJsonArray("banners").mapIndexed { i, b -> mapOf("id" to "${i + 1}", "image" to img("banner-${b.asString}")) } },
        "/api/home/getIndex" pub {
            val tab = q("tab").toIntOrNull() ?: 0
            goods.filter { tab == 0 || it["tab"].asInt == tab }.paged().map { it.json(user, q("city_id").toIntOrNull()) }
        },
        "/api/home/getCity" pub {
            val c = city(user?.city ?: 0)
            mapOf("city_id" to c["id"].asInt, "country" to "中国", "state" to "", "province" to c.str("province"), "city" to c.str("city_name"), "type" to "WGS84")
        },
        "/api/home/getCityList" pub {
            val sel = city(user?.city ?: 0)
            cities.map { it.deepCopy().apply { addProperty("is_select", if (it === sel) "1" else "0"); addProperty("domain", if (it === cities[0]) url else "$url/city${it["id"]}/") } }
        },
        "/api/home/changeCity" by {
            me.city = cities.find { it["id"].asInt == q("city_id").toIntOrNull() }?.get("id")?.asInt ?: throw Fail(400, "城市不存在")
            info(me)
        },
        "/api/home/search" pub {
            val w = q("search_content").trim()
            goods.filter { w.isNotEmpty() && (it.str("name")!!.contains(w, true) || it.str("specs")!!.contains(w, true)) }.paged().map { it.json(user) }
        },

        "/api/cart/getShoppingCartList" by { me.cart.reversed().map { goodsOf(it) }.paged().map { it.json(me) } },
        "/api/cart/delShoppingCart" by { me.cart.removeAll(need("ids", "请选择商品").split(',')) },

        "/api/product/getProductDetail" pub {
            val g = goodsOf(q("id"))
            if (stock[q("id")]!! <= 0) throw Fail(7010, "${g.str("name")}已售罄")
            g.json(user)
        },
        "/api/product/addShoppingCart" by {
            val id = goodsOf(q("id")).str("id")!!
            if (id in me.cart) throw Fail(400, "商品已在购物车中")
            me.cart += id
        },
        "/api/product/like" by { goodsOf(q("id")); if (!me.likes.remove(q("id"))) me.likes += q("id") },
        "/api/product/getPayType" pub { d.arr("pay_types").map { it.deepCopy().apply { addProperty("img", img("pay" + it.str("id"))) } } },
        "/api/product/submit" by {
            val addr = me.addresses.find { it["id"] == q("user_address_id") } ?: throw Fail(400, "请选择收货地址")
            val list = q("goods_ids").split(',').filter { it.isNotBlank() }.distinct().map { goodsOf(it) }
            if (list.isEmpty()) throw Fail(400, "请选择商品")
            list.find { stock[it.str("id")]!! <= 0 }?.let { throw Fail(7010, "${it.str("name")}已售罄") }
            val pt = q("pay_type")
            if (d.arr("pay_types").none { it.str("id") == pt }) throw Fail(400, "请选择支付方式")
            val off = if (pt != "3") "0" else q("pay_offline_type").takeIf { it == "1" || it == "2" } ?: throw Fail(400, "请选择线下支付方式")
            val id = "${++seq}"
            val num = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(Date()) + id.padStart(4, '0')
            val o = Order(id, num, me, list, addr.toMap(), pt, off, p["remark"], if (off == "1") stages else 1, list.sumOf { price(it) })
            list.forEach { stock.merge(it.str("id")!!, -1, Int::plus); me.cart.remove(it.str("id")) }
            orders[id] = o
            me.notify("订单已提交", "订单号${o.num}")
            o.json()
        },
        "/api/product/getCategory" pub {
            d.arr("categories").map { c ->
                mapOf("name" to c.str("name"), "slave" to c.getAsJsonArray("slave").map { s -> s.asJsonObject.deepCopy().apply { addProperty("image", img("cat" + str("id"))) } })
            }
        },
        "/api/product/listsByCategory" pub { goods.filter { it.str("cat") == q("category_id") }.paged().map { it.json(user) } },

        "/api/mine/getMyInfo" by { mineData(me) },
        "/api/mine/editMyInfo" by {
            p["nickname"]?.takeIf { it.isNotBlank() }?.let { me.nickname = it }
            p["avatar"]?.let { me.avatar = it }
        },
        "/api/mine/getMyLikeList" by { me.likes.reversed().map { goodsOf(it).json(me) } },
        "/api/mine/multiUnlike" by { me.likes.removeAll(need("ids", "请选择商品").split(',')) },
        "/api/mine/getContact" pub { d["contacts"] },
        "/api/mine/forgetPasswd" by {
            if (mobile() != me.mobile) throw Fail(400, "手机号与当前账号不一致")
            checkCode(me.mobile!!)
            me.password = need("password", "请输入新密码")
        },
        "/api/mine/bindMobile" by {
            val m = mobile()
            if (user(m).let { it != null && it !== me }) throw Fail(400, "该手机号已被其他账号绑定")
            checkCode(m)
            me.mobile = m
        },
        "/api/mine/getMySysMsg" by { me.msgs.reversed().map { it.json() } },
        "/api/mine/readSysMsg" by {
            val m = me.msgs.find { it.id == q("sysmsg_id").toIntOrNull() } ?: throw Fail(400, "消息不存在")
            m.read = true
            m.json()
        },
        "/api/mine/bindWeChat" by {
            val openid = "wx-" + need("code")
            if (users.any { it.openid == openid && it !== me }) throw Fail(400, "该微信已绑定其他账号")
            me.openid = openid
            mineData(me)
        },
        "/api/mine/version" pub { d.getAsJsonObject("version").deepCopy().apply { addProperty("download_url", abs(str("download_url"))) } },
        "/api/mine/idAuth" by {
            val name = need("name", "请输入姓名")
            val card = q("id_card").uppercase()
            if (!card.matches(Regex("\\d{17}[\\dX]"))) throw Fail(400, "身份证号格式不正确")
            me.realName = name
            me.idCard = card
        },
        "/api/mine/getAgentStatus" by { mapOf("status" to me.agent) },
        "/api/mine/toBeAgent" by {
            if (me.agent == "1" || me.agent == "2") throw Fail(400, "已提交过代理申请")
            agentByCode(need("invite_code", "请输入代理码"))
            me.agent = "2"
        },
        "/api/mine/getAgentCenter" by {
            if (me.agent != "1") throw Fail(400, "您还不是代理")
            val (y, m) = ym(now())
            mapOf("nickname" to me.nickname, "avatar" to abs(me.avatar), "level_text" to levelText(me), "invite_code" to me.code,
                "money" to me.money.f(), "this_month_performance" to sales(me, y, m).f())
        },
        "/api/mine/getSubUserOrders" by {
            val ym = q("years").toIntOrNull() to q("month").toIntOrNull()
            sales(me).filter { ym(it.created) == ym }.reversed().paged().map {
                mapOf("id" to it.id, "order_num" to it.num, "nickname" to it.user.nickname, "total_amount" to it.total.f(), "create_time" to time(it.created))
            }
        },
        "/api/mine/mySubAgent" by {
            val (y, m) = ym(now())
            users.filter { me in it.superiors }.map {
                mapOf("id" to "${it.id}", "level" to "${it.level}", "nickname" to it.nickname, "avatar" to abs(it.avatar), "mobile" to it.mobile,
                    "level_text" to levelText(it), "this_month_performance" to sales(it, y, m).f())
            }
        },
        "/api/mine/totalSalesStatistics" by {
            val y = q("search_year").toIntOrNull() ?: ym(now()).first
            (1..12).map { m -> mapOf("month" to "$m", "total_amount" to sales(me, y, m).f()) }
        },
        "/api/mine/withdrawalList" by { me.withdrawals.reversed().paged() },
        "/api/mine/withdrawalPreview" by {
            val w = d.getAsJsonObject("withdraw")
            mapOf("money" to me.money.f(), "profit_money" to me.profit.f(), "day" to w.str("day"), "withdrawal_type" to w["types"],
                "withdrawalRate" to w.str("rate"), "withdrawalMin" to w["min"].asDouble, "withdrawalMax" to w["max"].asDouble,
                "isBindAliPay" to (me.alipay != null), "isBindWechat" to (me.openid != null), "isBindBank" to me.banks.isNotEmpty())
        },
        "/api/mine/getBankList" by { me.banks },
        "/api/mine/withdrawal" by {
            val w = d.getAsJsonObject("withdraw")
            val money = q("money").toDoubleOrNull() ?: throw Fail(400, "请输入正确的金额")
            val t = q("withdrawal_type")
            when {
                w.getAsJsonArray("types").none { it.asString == t } -> throw Fail(400, "请选择提现方式")
                money < w["min"].asDouble || money > w["max"].asDouble -> throw Fail(400, "单笔提现金额需在${w["min"]}至${w["max"]}元之间")
                money > me.money + 0.001 -> throw Fail(400, "可提现余额不足")
                t == "1" && me.alipay == null || t == "2" && me.openid == null -> throw Fail(400, "请先绑定提现账户")
                t == "3" && me.banks.none { it["id"] == q("bank_id") } -> throw Fail(400, "请选择银行卡")
            }
            me.money -= money
            me.withdrawals += mapOf("id" to "${++seq}", "money" to money.f(), "withdrawal_type" to t, "status_text" to "审核中", "create_time" to time(now()))
        },
        "/api/mine/bindBankCard" by {
            if (me.banks.size >= 5) throw Fail(400, "最多绑定5张银行卡")
            me.banks += listOf("withdrawal_name", "withdrawal_bank_name", "withdrawal_bank_sub", "withdrawal_bank_num")
                .associateWith { need(it, "请完整填写银行卡信息") } + ("id" to "${++seq}")
        },
        "/api/mine/bindAliPayAccount" by { me.alipay = need("alipay_name", "请输入姓名") to need("alipay_account", "请输入支付宝账号") },
        "/api/mine/getMySuperior" by { me.superiors.map { mapOf("id" to "${it.id}", "username" to it.nickname, "rank_str" to levelText(it)) } },
        "/api/mine/addMyAgent" by {
            val a = agentByCode(need("invite_code", "请输入邀请码"))
            when {
                a === me -> throw Fail(400, "不能添加自己")
                a in me.superiors -> throw Fail(400, "已添加该代理")
                me.superiors.size >= 3 -> throw Fail(400, "最多添加3个代理")
            }
            me.superiors += a
        },
        "/api/mine/getUserAddress" by { me.addresses.find { it["is_default"] == "1" } },
        "/api/mine/getAddressList" by { me.addresses },
        "/api/mine/addAddress" by {
            val a = listOf("name", "mobile", "province_text", "city_text", "district_text", "address")
                .associateWith { need(it, "请完整填写收货信息") }.toMutableMap()
            val default = q("is_default") == "1" || me.addresses.isEmpty()
            if (default) me.addresses.forEach { it["is_default"] = "0" }
            a["is_default"] = if (default) "1" else "0"
            a["id"] = "${++seq}"
            me.addresses += a
        },

        "/api/order/mineOrderList" by {
            val st = q("status")
            val rs = q("return_status")
            mine().reversed().filter {
                when {
                    rs == "10" -> it.returnStatus != "0"
                    rs.isNotBlank() -> it.returnStatus == rs
                    st == "9" -> it.state.toInt() in 11..16
                    else -> st.isBlank() || it.state == st
                }
            }.paged().map { it.json() }
        },
        "/api/order/orderDetail" by { order().json() },
        "/api/order/orderCancel" by {
            val o = order()
            if (o.status !in setOf("1", "2", "3")) throw Fail(400, "当前订单不能取消")
            o.status = "5"
            o.restock()
        },
        "/api/order/orderReceive" by {
            val o = order()
            if (o.status != "8") throw Fail(400, "当前订单不能确认收货")
            val t = now()
            o.received = t
            if (o.offline == "1") {
                o.status = "11"
                val a = r2(o.total / o.stages)
                for (n in 1..o.stages) o.bills += Bill(n, if (n < o.stages) a else r2(o.total - a * (o.stages - 1)), t + n * days * 86_400_000L)
            } else o.status = "16"
            o.proxy?.let { val c = o.total * d["commission"].asDouble; it.money += c; it.profit += c }
        },
        "/api/order/orderConfirm" by {
            val o = order()
            if (o.status != "1") throw Fail(400, "订单状态已变更")
            if (me.realName == null) throw Fail(7005, "请先完成实名认证")
            o.proxy = me.superiors.find { "${it.id}" == q("proxy_id") } ?: throw Fail(400, "请选择代理商")
            o.status = if (o.payType == "3") "3" else "2"
            mapOf("pay_param" to when (o.payType) { "3" -> null; "2" -> gson.toJson(payParam("2", o.num, o.total)); else -> payParam("1", o.num, o.total) })
        },
        "/api/order/billDetail" by { order().let { it.json() + ("unpaid_amount" to it.unpaid().f()) } },
        "/api/order/billHistory" by {
            bills().paged().map { (o, b) ->
                stage(o, b) + mapOf("status" to if (b.paid != null) "1" else if (b.overdue) "2" else "0", "pay_amount" to b.payAmount.f(), "pay_time" to time(b.paid))
            }
        },
        "/api/order/overdueHistory" by {
            bills().filter { it.second.overdue }.paged().map { (o, b) ->
                stage(o, b) + mapOf("status" to "2", "total_pay_amount" to b.amount.f(), "paid_amount" to "0.00", "unpaid_amount" to b.amount.f())
            }
        },
        "/api/order/billStatistics" by {
            val b = bills().map { it.second }
            mapOf("total_amount" to b.sumOf { it.amount }.f(), "paid_amount" to b.sumOf { it.payAmount }.f(),
                "unpaid_amount" to b.filter { it.paid == null }.sumOf { it.amount }.f(), "overdue_amount" to b.filter { it.overdue }.sumOf { it.amount }.f())
        },
        "/api/order/mineAgents" by { me.superiors.map { mapOf("id" to "${it.id}", "username" to it.nickname) } },
        "/api/order/buyRule" pub { "$url/page/rule" },
        "/api/order/finishPay" by {
            val o = order()
            if (q("status") == "1") {
                if (o.status == "2") o.status = "7" else o.pending?.let { (amount, advance) -> o.settle(amount, advance) }
            }
            o.pending = null
        },
        "/api/order/billPayInfo" by {
            val o = order()
            if (o.unpaid() <= 0) throw Fail(400, "该订单没有待还账单")
            mapOf("order" to mapOf("orders_id" to o.id, "order_num" to o.num, "unpaid_amount" to r2(o.unpaid()), "advanceRate" to d["advance_rate"].asDouble))
        },
        "/api/order/billPay" by {
            val o = order()
            if (o.unpaid() <= 0) throw Fail(400, "该订单没有待还账单")
            val amount = q("amount").toDoubleOrNull() ?: throw Fail(400, "请输入正确的金额")
            val data = payParam(q("pay_type"), o.num, amount)
            o.pending = amount to (q("is_advance") == "1")
            mapOf("pay_type" to q("pay_type"), "funds_num" to "F${now()}", "orders_id" to o.id, "order_num" to o.num, "data" to data)
        },
        "/api/order/applyRefund" by {
            val o = mine().find { it.num == q("order_num") } ?: throw Fail(400, "订单不存在")
            if (o.returnStatus != "0" || o.state !in refundable) throw Fail(400, "该订单不能申请售后")
            need("return_type", "请选择售后类型")
            need("reason", "请填写退款原因")
            o.refund = p.toMap()
            o.returnStatus = "1"
        },
    )

    private infix fun <T> String.by(h: Call.() -> T) = this to Route(false, h)
    private infix fun <T> String.pub(h: Call.() -> T) = this to Route(true, h)

    private fun handle(x: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val path = x.requestURI.path
        val out = synchronized(this) {
            try {
                when {
                    down -> "down".toByteArray().also { status = 503; type = "text/plain" }
                    path.startsWith("/img/") -> png.also { type = "image/png" }
                    path.startsWith("/upload/") -> uploads[path]?.also { type = URLConnection.guessContentTypeFromName(path) ?: "image/jpeg" }
                    path.startsWith("/contract/") -> orders[path.substringAfterLast('/').removeSuffix(".pdf")]
                        ?.let { type = "application/pdf"; pdf("Instalment contract No. ${it.num}, total ${it.total.f()}") }
                    path == "/page/rule" -> "<html><body>${text("rule")}</body></html>".toByteArray().also { type = "text/html; charset=utf-8" }
                    else -> api(x, path)
                } ?: "not found".toByteArray().also { status = 404; type = "text/plain" }
            } catch (e: Exception) {
                e.printStackTrace()
                status = 500
                e.toString().toByteArray()
            }
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        x.responseBody.use { it.write(out) }
    }

    private fun api(x: HttpExchange, path: String): ByteArray? {
        val route = routes[path] ?: return null
        val p = form(x.requestURI.rawQuery).toMutableMap()
        val files = mutableListOf<Pair<String, ByteArray>>()
        val body = x.requestBody.readBytes()
        val type = x.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.startsWith("multipart/")) {
            val parts = String(body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary=").trim('"'))
            for (part in parts.drop(1).dropLast(1)) {
                val head = part.substringBefore("\r\n\r\n")
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (file != null) files += file to content
                else Regex("name=\"([^\"]*)\"").find(head)?.let { p[it.groupValues[1]] = String(content) }
            }
        } else p += form(String(body))
        val user = x.requestHeaders.getFirst("token")?.let { t -> users.find { it.token == t } }
        val result = try {
            val call = Call(p, files, user)
            if (!route.open) call.me
            mapOf("code" to 200, "msg" to "ok", "data" to route.h(call).takeUnless { it == Unit })
        } catch (e: Fail) {
            mapOf("code" to e.code, "msg" to e.message)
        }
        return gson.toJson(result).toByteArray()
    }

    private fun form(s: String?) = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun newUser(mobile: String?) = User(++seq, mobile).also {
        it.code = generateSequence { (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }.first { c -> users.none { u -> u.code == c } }
        users += it
        it.notify("欢迎", text("welcome"))
    }

    private fun login(u: User): Map<String, String?> {
        u.token = UUID.randomUUID().toString()
        return info(u)
    }

    private fun info(u: User) = (if (u.password == null) "1" else "0").let {
        mapOf("token" to u.token, "mobile" to u.mobile, "openid" to u.openid, "is_first_login_set_pass" to it, "is_need_set_pass" to it, "first_login_invite" to u.invite)
    }

    private fun mineData(u: User) = mapOf(
        "nickname" to u.nickname, "avatar" to abs(u.avatar), "mobile" to u.mobile, "openid" to u.openid,
        "countUnread" to "${u.msgs.count { !it.read }}", "authentication_status" to if (u.realName != null) 2 else 0
    )

    private fun agentByCode(code: String) = users.find { it.code == code && it.agent == "1" } ?: throw Fail(400, "邀请码无效")

    private fun bind(u: User, code: String) {
        val a = agentByCode(code)
        u.invite = code
        if (a === u || a in u.superiors || u.superiors.size >= 3) return
        if (u.superiors.isEmpty()) u.level = a.level + 1
        u.superiors += a
    }

    private fun levelText(u: User) = if (u.agent == "1") "${u.level}级代理" else "会员"

    private fun sales(u: User) = orders.values.filter { it.proxy === u && it.state !in setOf("1", "2", "4", "5", "6") }

    private fun sales(u: User, y: Int, m: Int) = sales(u).filter { ym(it.created) == (y to m) }.sumOf { it.total }

    private fun User.notify(title: String, content: String?) {
        msgs += Msg(++seq, title, content.orEmpty(), time(now()))
    }

    private fun Msg.json() = mapOf("id" to id, "title" to title, "content" to content, "create_time" to time, "is_read" to if (read) 1 else 0)

    private fun goodsOf(id: String) = goods.find { it.str("id") == id } ?: throw Fail(400, "商品不存在")

    private fun price(g: JsonObject) = g.str("price")!!.toDouble()

    private fun JsonObject.json(u: User?, cityId: Int? = null): Map<String, Any?> {
        val id = str("id")
        return mapOf(
            "id" to id, "name" to str("name"), "price" to str("price"), "total_stage" to "$stages", "amount_stage" to (price(this) / stages).f(),
            "image" to img("goods$id"), "images" to (1..3).map { img("goods$id-$it") }, "specs" to str("specs"),
            "detail" to "<h3>${str("name")}</h3><p>${str("specs")}</p><img src=\"${img("goods$id-detail")}\"/>",
            "is_like" to (u?.likes?.contains(id) == true), "shopping_cart" to (u?.cart?.size ?: 0), "selected" to false,
            "city_name" to city(cityId ?: u?.city ?: 0).str("city_name")
        )
    }

    private fun Order.json() = address + mapOf(
        "id" to id, "orders_id" to id, "user1_id" to "${user.id}", "order_num" to num, "total_amount" to total.f(),
        "total_stage" to "$stages", "date_stage" to "$days", "amount_stage" to (total / stages).f(),
        "paid_stage" to "${bills.count { it.paid != null }}", "overdue_rate" to d.str("overdue_rate"),
        "express_type" to express?.let { "顺丰速运" }, "express_num" to express, "remark" to remark, "status" to state,
        "create_time" to time(created), "deliver_time" to time(delivered), "received_time" to time(received),
        "close_time" to created / 1000 + 1800, "delivery_time" to delivered?.let { it / 1000 + 10 * 86400 },
        "goods_list" to goods.map { mapOf("goods_id" to it.str("id"), "name" to it.str("name"), "specs" to it.str("specs"), "price" to it.str("price"), "image" to img("goods" + it.str("id"))) },
        "pay_type" to payType, "pay_offline_type" to offline, "return_status" to returnStatus,
        "can_apply_refund" to if (returnStatus == "0" && state in refundable) "1" else "0",
        "contract" to if (offline == "1") "$url/contract/$id.pdf" else null
    )

    private fun stage(o: Order, b: Bill) = mapOf("id" to "${o.id}-${b.n}", "orders_id" to o.id, "order_num" to o.num, "stage_num" to "${b.n}")

    private fun Order.unpaid() = bills.filter { it.paid == null }.sumOf { it.amount }

    private fun Order.restock() = goods.forEach { stock.merge(it.str("id")!!, 1, Int::plus) }

    private fun Order.settle(amount: Double, advance: Boolean) {
        val open = bills.filter { it.paid == null }
        val k = if (advance) amount / open.sumOf { it.amount } else 1.0
        var left = amount + 0.005
        for (b in open) {
            if (!advance && left < b.amount) break
            b.paid = now()
            b.payAmount = r2(b.amount * k)
            left -= b.amount
        }
        if (bills.all { it.paid != null }) status = if (advance) "15" else "16"
    }

    /**
     * The appid, partner and sign values are fixed, not signed for a merchant as the real Alipay
     * and WeChat Pay clients require, so those clients would refuse these parameters.
     */
    private fun payParam(type: String, num: String, amount: Double): Any = when (type) {
        "1" -> "app_id=stand-in&method=alipay.trade.app.pay&out_trade_no=$num&total_amount=${amount.f()}"
        "2" -> mapOf("appid" to "stand-in", "partnerid" to "stand-in", "prepayid" to "wx$num", "noncestr" to UUID.randomUUID().toString(),
            "timestamp" to "${now() / 1000}", "package" to "Sign=WXPay", "sign" to "stand-in")
        else -> throw Fail(400, "不支持的支付方式")
    }

    private fun city(id: Int) = cities.find { it["id"].asInt == id } ?: cities[0]

    private fun text(k: String) = d.getAsJsonObject("texts").str(k)

    private fun img(name: String) = "$url/img/$name.png"

    private fun abs(path: String?) = path?.let { if (it.startsWith("/")) url + it else it }

    private fun now() = System.currentTimeMillis()

    private fun time(t: Long?) = t?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(it)) }

    private fun ym(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.let { it[Calendar.YEAR] to it[Calendar.MONTH] + 1 }

    private fun r2(v: Double) = Math.round(v * 100) / 100.0

    private fun Double.f() = String.format(Locale.ROOT, "%.2f", this)

    private fun JsonObject.arr(k: String) = getAsJsonArray(k).map { it.asJsonObject }

    private fun JsonObject.str(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString

    private val png: ByteArray by lazy {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, 0xE8D5A8)
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun pdf(text: String): ByteArray {
        val s = "BT /F1 14 Tf 50 780 Td ($text) Tj ET"
        val objs = listOf(
            "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length ${s.length}>>stream\n$s\nendstream"
        )
        val b = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> b.length.also { b.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = b.length
        b.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { b.append("%010d 00000 n \n".format(it)) }
        b.append("trailer\n<</Size ${objs.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
        return b.toString().toByteArray(Charsets.ISO_8859_1)
    }
}

fun main(args: Array<String>) {
    ShopServer(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)).start()
}
