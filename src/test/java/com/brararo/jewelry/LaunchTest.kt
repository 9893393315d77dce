package com.brararo.jewelry

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.brararo.jewelry.module.home.HomeFragment
import com.brararo.jewelry.module.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherOpensMainActivityOnHome() {
        val context: Context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val shown = (activity as AppCompatActivity).supportFragmentManager.fragments.filter { it.isVisible }
        assertTrue(shown.single() is HomeFragment)
    }
}
