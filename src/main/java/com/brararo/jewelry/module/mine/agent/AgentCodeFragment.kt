/*
 * Shown by AgentCenterActivity for status "4". It takes a six-character code and submits it via
 * toBeAgent on the activity-scoped AgentViewModel.
 */
package com.brararo.jewelry.module.mine.agent

import androidx.fragment.app.activityViewModels
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.AgentViewModel
import kotlinx.android.synthetic.main.fragment_agent_code.*

/**
 * 描述 无代理权限
 */
class AgentCodeFragment : ViewModelFragment<AgentViewModel>(R.layout.fragment_agent_code) {

    // Scoped to the host activity, so this is the same AgentViewModel instance that
    // AgentCenterActivity observes.
    override val viewModel: Lazy<AgentViewModel> = activityViewModels()

    override fun initUI() {
        tvConfirm.setOnClickListener { confirm() }
    }

    fun confirm() {
        val code = edtCode.result
        // Uses the same length-6 rule as AddProxyCodeActivity. Null, empty or wrong-length input
        // shows a toast and sends nothing.
        if (code.isNullOrEmpty() || code.length != 6) {
            toast("请输入代理码")
            return
        }
        viewModel.value.toBeAgent(code)
    }
}
