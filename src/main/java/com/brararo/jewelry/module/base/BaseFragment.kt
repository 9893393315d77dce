/*
 * Fragment base that inflates its layout through the Fragment constructor and, in onViewCreated,
 * calls initUI, initViewModel and then initData, so views are ready and observers are registered
 * before data loads.
 */
package com.brararo.jewelry.module.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        initViewModel()
        initData()
    }

    open fun initUI() {}

    open fun initData() {}

    open fun initViewModel() {}
}
