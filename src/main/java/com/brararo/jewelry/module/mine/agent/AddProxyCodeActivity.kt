/*
 * Lets the user type or paste a six-character code and submit it through
 * AgentViewModel.addMyAgent. initUI wires the paste and confirm clicks, and initViewModel
 * registers the success observer. Any value from proxyStateLiveData counts as success: a
 * ProxyEvent goes out on RxBus, a toast is shown and the screen closes.
 */
package com.brararo.jewelry.module.mine.agent

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.brararo.jewelry.R
import com.brararo.jewelry.bus.ProxyEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.pasteData
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.utils.toast
import com.brararo.jewelry.viewmodel.AgentViewModel
import kotlinx.android.synthetic.main.activity_proxy_code.*

/**
 * 描述 添加代理人邀请码
 */
class AddProxyCodeActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_proxy_code) {

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    override fun initUI() {
        tvCopy.setOnClickListener {
            // Overwrites whatever is in the field with the value returned by pasteData.
            setCode(pasteData())
        }
        tvConfirm.setOnClickListener { confirm() }
    }

    private fun setCode(s: String) {
        edtCode.setText(s)
    }

    fun confirm() {
        val code = edtCode.result
        // Null, empty and any length other than 6 stop here with a toast, so "12345" or "1234567"
        // never reach the view model.
        if (code.isNullOrEmpty() || code.length != 6) {
            toast("请输入邀请码")
            return
        }
        viewModel.value.addMyAgent(code)
    }

    override fun initViewModel() {
        super.initViewModel()
        // The observer does not check the emitted value, and it has no failure branch.
        viewModel.value.proxyStateLiveData.observe(this, Observer {
            RxBus.post(ProxyEvent())
            toast("添加成功")
            finish()
        })
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AddProxyCodeActivity::class.java).singleTop())
        }
    }
}
