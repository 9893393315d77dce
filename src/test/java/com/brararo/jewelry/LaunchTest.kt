package com.brararo.jewelry

import androidx.appcompat.app.AppCompatActivity
import com.brararo.jewelry.module.home.HomeFragment
import com.brararo.jewelry.module.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A ShopTest, so that whichever test runs first, the app's server address is this machine's stand-in. */
class LaunchTest : ShopTest() {

    @Test
    fun launcherOpensMainActivityOnHome() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = launch(MainActivity::class.java, intent)
        val shown = (activity as AppCompatActivity).supportFragmentManager.fragments.filter { it.isVisible }
        assertTrue(shown.single() is HomeFragment)
    }
}
