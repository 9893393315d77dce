/*
 * Fragment counterpart of ViewModelActivity: the model's messages become toasts, and its loading
 * text drives one LoadingProgress that is built on first use from requireContext.
 */
package com.brararo.jewelry.module.base

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.brararo.jewelry.popup.LoadingProgress
import com.brararo.jewelry.utils.toast

abstract class ViewModelFragment<VM : BaseViewModel>(@LayoutRes layoutId: Int) : BaseFragment(layoutId) {

    abstract val viewModel: Lazy<VM>

    private var loading: LoadingProgress? = null

    override fun initViewModel() {
        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a recreated view registers fresh ones without duplicates.
        viewModel.value.showMessageLiveData.observe(viewLifecycleOwner) { toast(it) }
        viewModel.value.loadingLiveData.observe(viewLifecycleOwner) {
            if (it == null) hideLoading() else showLoading(it)
        }
    }

    fun showLoading(content: String?) {
        (loading ?: LoadingProgress(requireContext()).also { loading = it }).show(content)
    }

    fun showLoading(@StringRes resId: Int) = showLoading(getString(resId))

    fun hideLoading() {
        loading?.dismiss()
    }
}
