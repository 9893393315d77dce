/*
 * Home shell with four tabs backed by fragments tagged "0" to "3". jumpIndex hides every fragment
 * in the manager, then shows the tagged one or adds it, so each tab's fragment is built once and
 * kept alive. An index extra on the first or a later intent picks the tab, and the agreement popup
 * appears until it is accepted once.
 */
package com.brararo.jewelry.module.main

import android.content.Intent
import androidx.fragment.app.Fragment
import com.brararo.jewelry.R
import com.brararo.jewelry.config.COMMON_INFO
import com.brararo.jewelry.config.COMMON_KEY
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.module.base.BaseActivity
import com.brararo.jewelry.module.car.CartFragment
import com.brararo.jewelry.module.home.HomeFragment
import com.brararo.jewelry.module.mine.MineFragment
import com.brararo.jewelry.module.sort.SortFragment
import com.brararo.jewelry.popup.AgreementPopupWindow
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(R.layout.activity_main) {

    // Lazy because the synthetic views exist only after onCreate sets the layout; the list order
    // must match newFragment.
    private val tabs by lazy { listOf(tvHome, tvSort, tvCart, tvMine) }

    // Starts at -1 so the first jumpIndex call, even to 0, is not skipped.
    private var current = -1

    override fun initUI() {
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { jumpIndex(index) } }
        jumpIndex(intent.getIntExtra(Constant.EXTRA_KEY, 0))
    }

    override fun initData() {
        val sp = getSharedPreferences(COMMON_INFO, MODE_PRIVATE)
        // The popup is shown on every launch until COMMON_KEY is stored as true.
        if (!sp.getBoolean(COMMON_KEY, false)) {
            AgreementPopupWindow(this) {
                // 1 同意并记住，0 退出
                if (it == 1) sp.edit().putBoolean(COMMON_KEY, true).apply() else finish()
            }.showPopupWindow()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Defaulting to current turns an intent without the extra into a no-op.
        jumpIndex(intent.getIntExtra(Constant.EXTRA_KEY, current))
    }

    fun jumpIndex(index: Int) {
        // Out-of-range values such as -1 or 4 are ignored, so newFragment's else branch is reached
        // only with 3.
        if (index == current || index !in tabs.indices) return
        supportFragmentManager.beginTransaction().apply {
            supportFragmentManager.fragments.forEach { hide(it) }
            // Tags let the fragments restored after recreation be found and reused instead of
            // duplicated.
            val fragment = supportFragmentManager.findFragmentByTag("$index")
            if (fragment == null) add(R.id.container, newFragment(index), "$index") else show(fragment)
        }.commit()
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
        current = index
    }

    private fun newFragment(index: Int): Fragment = when (index) {
        0 -> HomeFragment()
        1 -> SortFragment()
        2 -> CartFragment()
        else -> MineFragment()
    }
}
