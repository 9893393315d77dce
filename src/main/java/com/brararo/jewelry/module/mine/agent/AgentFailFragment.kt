package com.brararo.jewelry.module.mine.agent

import com.brararo.jewelry.R
import com.brararo.jewelry.module.base.BaseFragment

/**
 * 描述 审批不通过
 */
class AgentFailFragment : BaseFragment(R.layout.fragment_agent_fail)
