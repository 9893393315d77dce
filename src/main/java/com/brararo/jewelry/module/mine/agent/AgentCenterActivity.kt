/*
 * Loads the agent status when data is initialised, then shows one of four fragments in
 * R.id.container based on the status code. Each fragment is created lazily and reused on later
 * status changes. showFragment hides every fragment the manager holds and then shows or adds the
 * target, so the last status received decides the visible page.
 */
package com.brararo.jewelry.module.mine.agent

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.AgentViewModel

/**
 * 描述 我的代理
 */
class AgentCenterActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_agent_center) {

    /**
     * Built only when its status first arrives, so a status that never comes never creates its
     * fragment.
     */
    private val codeFragment by lazy { AgentCodeFragment() }
    private val checkingFragment by lazy { AgentCheckingFragment() }
    private val failFragment by lazy { AgentFailFragment() }
    private val listFragment by lazy { AgentListFragment() }

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    override fun initUI() {
    }

    override fun initData() {
        viewModel.value.getAgentStatus()
    }

    /**
     * 1 代理中 2 等待审核 3 审批不通过 4 代理码未申请
     */
    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.statusLiveData.observe(this, Observer { agent ->
            agent.status?.let {
                when (it) {
                    "1" -> {
                        showFragment(listFragment)
                    }
                    "2" -> {
                        showFragment(checkingFragment)
                    }
                    "3" -> {
                        showFragment(failFragment)
                    }
                    "4" -> {
                        showFragment(codeFragment)
                    }
                }
            }
        })
    }

    private fun showFragment(fragment: Fragment) {
        // Skips the transaction when the target is already showing, for example after a repeated
        // "1".
        if (fragment.isAdded && fragment.isVisible) return
        val ft = supportFragmentManager.beginTransaction()
        val fragments = supportFragmentManager.fragments
        // Every fragment is hidden, including the target if it is already added. The show call
        // below then makes it the only visible one.
        for (f in fragments) {
            ft.hide(f)
        }
        if (fragment.isAdded) {
            ft.show(fragment)
        } else {
            // A first-time fragment is added to the container with its maximum lifecycle set to
            // RESUMED.
            ft.add(R.id.container, fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        }
        ft.commit()
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AgentCenterActivity::class.java).singleTop())
        }
    }
}
