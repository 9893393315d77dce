/*
 * Base activity that inflates its layout through the AppCompatActivity constructor and, after
 * super.onCreate, calls initUI, initViewModel and initData in that order, so views exist before
 * observers and observers exist before data loads. It also wraps the multiple-permission request
 * in a pair of callbacks.
 */
package com.brararo.jewelry.module.base

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity(@LayoutRes layoutId: Int) : AppCompatActivity(layoutId) {

    private var permissionCallbacks: Pair<() -> Unit, () -> Unit>? = null

    /**
     * This is registered as a field so that it exists before the activity starts, as
     * registerForActivityResult requires. granted runs only if every requested permission was
     * granted, and an empty result also counts as granted. The stored pair is cleared after each
     * result.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            permissionCallbacks?.let { (granted, denied) ->
                if (result.values.all { it }) granted() else denied()
            }
            permissionCallbacks = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initUI()
        initViewModel()
        initData()
    }

    open fun initUI() {}

    open fun initData() {}

    open fun initViewModel() {}

    fun getPermission(permissions: Array<String>, granted: () -> Unit, denied: () -> Unit) {
        // A second call made before the result arrives replaces the first pair of callbacks.
        permissionCallbacks = granted to denied
        permissionLauncher.launch(permissions)
    }
}
