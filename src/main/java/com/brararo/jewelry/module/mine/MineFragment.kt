/*
 * Shows the user's profile screen. It fetches profile data through MineViewModel, shows the
 * nickname, unread badge and avatar, and writes mobile and openid back into the cached user info.
 * Data is requested on every onResume and again whenever HomeViewModel's city-change stream emits.
 * Each result reaches the myInfoData observer, which stores it and calls setData. Taps on all
 * registered views go through one onClick, which opens the matching screen. Both initUI and
 * setData dereference view with !!, so they must run only while the fragment's view exists.
 */
package com.brararo.jewelry.module.mine

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.mine.MineData
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.module.mine.address.AddressActivity
import com.brararo.jewelry.module.mine.agent.AddProxyActivity
import com.brararo.jewelry.module.mine.agent.AgentCenterActivity
import com.brararo.jewelry.module.mine.auth.AuthActivity
import com.brararo.jewelry.module.order.MineBillActivity
import com.brararo.jewelry.module.order.OrderListActivity
import com.brararo.jewelry.utils.getUserInfo
import com.brararo.jewelry.utils.loadCircleImage
import com.brararo.jewelry.utils.setUserInfo
import com.brararo.jewelry.viewmodel.HomeViewModel
import com.brararo.jewelry.viewmodel.MineViewModel
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class MineFragment : ViewModelFragment<MineViewModel>(R.layout.fragment_mine), View.OnClickListener {
    /**
     * viewModels returns a Lazy here rather than a delegate, so every use goes through .value.
     */
    override val viewModel = viewModels<MineViewModel>()
    /**
     * viewModels scopes this instance to the fragment itself, not to its activity.
     */
    private val homeViewModel by viewModels<HomeViewModel>()
    /**
     * Latest profile result. It is null until the first emission, and while null the auth row does
     * nothing.
     */
    private var mineData: MineData? = null

    /**
     * Built lazily on first show. Back press and outside taps are disabled, so only the done
     * button closes it.
     */
    private val popupDone: QuickPopup by lazy {
        QuickPopupBuilder.with(this)
            .contentView(R.layout.popup_auth_done)
            .config(QuickPopupConfig().apply {
                backpressEnable(false)
                outSideDismiss(false)
                // Referring to popupDone inside its own initializer works because the click lambda
                // runs only after the popup is built.
                withClick(R.id.tv_done_sign) { popupDone.dismiss() }
            })
            .build()
    }

    override fun initViewModel() {
        // Observed with the fragment as lifecycle owner, so one subscription lasts across view
        // recreation.
        viewModel.value.myInfoData.observe(this, Observer {
            mineData = it
            setData()
        })

        // A city change triggers a refetch, and the result again arrives through myInfoData above.
        homeViewModel.subscribeCityChange().observe(this, Observer {
            viewModel.value.getMyInfo()
        })
    }

    override fun initUI() {
        view!!.findViewById<ImageView>(R.id.img_mine_message).setOnClickListener(this)
        view!!.findViewById<RelativeLayout>(R.id.rl_mine_info).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_order).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_examine).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_delivery).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_received).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.finishOrderTv).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.refundOrderTv).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_bill).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_auth).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_address).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_collection).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_call).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_set).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_superior).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_mine_agent).setOnClickListener(this)
    }

    override fun initData() {}

    override fun onResume() {
        super.onResume()
        // Refetching on every resume refreshes the screen after returning from any activity
        // launched in onClick.
        viewModel.value.getMyInfo()
    }

    private fun setData() {
        view!!.findViewById<TextView>(R.id.tv_mine_nick).text = mineData?.nickname
        // The badge is hidden only when countUnread is exactly the string "0". A null mineData or
        // null count leaves it visible.
        view!!.findViewById<View>(R.id.view_mine_news).visibility =
            if (mineData?.countUnread == "0") View.GONE else View.VISIBLE
        // With no avatar the image view is left untouched, so it keeps whatever it showed before.
        mineData?.avatar?.let {
            view!!.findViewById<ImageView>(R.id.img_mine_avatar).loadCircleImage(it)
        }
        // Keep the cached user info in sync with the latest mobile and openid
        val info = context?.getUserInfo()?.apply {
            mobile = mineData?.mobile
            openid = mineData?.openid
        }
        // info is null when there is no context or no cached user info, and that null is still
        // passed on.
        context?.setUserInfo(info)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rl_mine_info -> AccountActivity.startActivity(requireContext())
            R.id.tv_mine_call -> CallActivity.startActivity(requireContext())
            R.id.tv_mine_address -> AddressActivity.startActivity(requireContext())
            R.id.tv_mine_collection -> CollectionActivity.startActivity(requireContext())
            // All six order rows open the same list, each with a different Status filter.
            R.id.tv_mine_order -> OrderListActivity.start(requireContext(), OrderListActivity.Status.ALL)
            R.id.tv_mine_examine -> OrderListActivity.start(requireContext(), OrderListActivity.Status.AUDIT)
            R.id.tv_mine_delivery -> OrderListActivity.start(requireContext(), OrderListActivity.Status.SEND)
            R.id.tv_mine_received -> OrderListActivity.start(requireContext(), OrderListActivity.Status.RECEIVE)
            R.id.finishOrderTv -> OrderListActivity.start(requireContext(), OrderListActivity.Status.FINISH)
            R.id.refundOrderTv -> OrderListActivity.start(requireContext(), OrderListActivity.Status.REFUND)
            R.id.tv_mine_bill -> startActivity(Intent(requireContext(),MineBillActivity::class.java))
            R.id.tv_mine_auth -> {
                mineData?.run {
                    // Status 0 starts authentication and 2 shows the done popup. Any other value
                    // leaves the tap without effect.
                    when (authentication_status) {
                        0 -> AuthActivity.startActivity(requireContext())
                        2 -> popupDone.showPopupWindow()
                    }
                }
            }
            R.id.tv_mine_agent -> AgentCenterActivity.startActivity(requireContext())
            R.id.tv_mine_superior -> AddProxyActivity.startActivity(requireContext())

            // The message icon and settings row open their screens regardless of loaded data.
            R.id.img_mine_message -> NewsActivity.startActivity(requireContext())
            R.id.tv_mine_set -> SetActivity.startActivity(requireContext())
        }
    }
}
