/*
 * Order list with one tab per status in tabs. Each ViewPager2 page holds an OrderListFragment
 * built from that status's type string, and TabLayoutMediator titles the tabs from nameRes. The
 * Status passed to start picks the tab the screen opens on.
 */
package com.brararo.jewelry.module.order

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.module.base.BaseActivity
import com.brararo.jewelry.utils.singleTop
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.activity_order_list.*

class OrderListActivity : BaseActivity(R.layout.activity_order_list) {

    // type is the string handed to OrderListFragment, and ALL sends an empty one. Only six of
    // these values are used as tabs here.
    enum class Status(val type: String, @StringRes val nameRes: Int) {
        ALL("", R.string.order_status_all),
        CONFIRM("1", R.string.order_status_confirm),
        PAY("2", R.string.order_status_pay),
        AUDIT("3", R.string.order_status_audit),
        AUDIT_CANCEL("4", R.string.order_status_audit_cancel),
        USER_CANCEL("5", R.string.order_status_user_cancel),
        PLATFORM_CANCEL("6", R.string.order_status_platform_cancel),
        SEND("7", R.string.order_status_send),
        RECEIVE("8", R.string.order_status_receive),
        FINISH("9", R.string.order_status_finish),
        REFUND("10", R.string.order_status_refund),
        AMORTIZATION("11", R.string.order_status_amortization),
        OVERDUE("12", R.string.order_status_overdue),
        LEGAL("13", R.string.order_status_legal),
        ANOMALY("14", R.string.order_status_anomaly),
        BEFORE("15", R.string.order_status_before),
        NORMAL("16", R.string.order_status_normal)
    }

    // Tab order is page order, and it drives both the titles and the lookup of the starting tab.
    private val tabs = listOf(Status.ALL, Status.AUDIT, Status.SEND, Status.RECEIVE, Status.FINISH, Status.REFUND)

    override fun initUI() {
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabs.size
            override fun createFragment(position: Int): Fragment = OrderListFragment.newInstance(tabs[position].type)
        }
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.setText(tabs[position].nameRes)
        }.attach()
        // A missing extra falls back to ALL at index 0. A Status that is not among tabs, such as
        // PAY, gets -1 from indexOf and is raised to 0. AUDIT opens page 1. The jump happens
        // without scroll animation.
        viewPager.setCurrentItem(tabs.indexOf(intent.getSerializableExtra(Constant.EXTRA_KEY) as? Status ?: Status.ALL).coerceAtLeast(0), false)
    }

    companion object {
        fun start(context: Context, status: Status) {
            // Kotlin enums are Serializable, so the Status goes in as a Serializable extra and is
            // read back with getSerializableExtra.
            context.startActivity(Intent(context, OrderListActivity::class.java).putExtra(Constant.EXTRA_KEY, status).singleTop())
        }
    }
}
