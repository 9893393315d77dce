/*
 * Stores itself in instance and then initialises Utils in onCreate; instance can be set only here,
 * and reading it before onCreate runs throws.
 */
package com.brararo.jewelry.app

import com.blankj.utilcode.util.Utils

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Utils.init(this)
    }

    companion object {

        lateinit var instance: Application
            private set
    }
}
