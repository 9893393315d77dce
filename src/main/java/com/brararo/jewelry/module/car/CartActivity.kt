/*
 * Hosts a single cart fragment in R.id.container. initUI creates it lazily on first use, and
 * showFragment hides every other fragment in the manager before showing or adding it, all in one
 * transaction.
 */
package com.brararo.jewelry.module.car

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.BaseActivity
import com.brararo.jewelry.utils.singleTop

class CartActivity : BaseActivity(R.layout.activity_cart) {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, CartActivity::class.java).singleTop())
        }
    }

    override fun initUI() {
        showFragment(cartFragment)
    }

    private val cartFragment by lazy { CartFragment.newInstance("1") }


    private fun showFragment(fragment: Fragment) {
        // Returns early when the fragment is already attached and shown, so repeated calls commit
        // no empty transaction.
        if (fragment.isAdded && fragment.isVisible) return
        val ft = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.forEach { ft.hide(it) }
        if (fragment.isAdded) {
            ft.show(fragment)
        } else {
            ft.add(R.id.container, fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        }
        ft.commit()
    }

}
