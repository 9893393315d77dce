/*
 * Shows the city list passed in by startActivity, preselects the city whose domain matches the
 * stored city data, and switches to the chosen city through HomeViewModel. When the change result
 * has a blank first_login_invite, the user is sent to InviteCodeActivity instead, and an emission
 * from subscribeCityInviteCode then repeats changeCity for the same selected item. When the value
 * is not blank, the user info, token and city data are saved, a CityChangeEvent is posted and the
 * screen closes.
 */
package com.brararo.jewelry.module.home

import android.content.Context
import android.content.Intent
import android.widget.Button
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.config.CITY_CHANGE
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.bus.CityChangeEvent
import com.brararo.jewelry.bus.RxBus
import com.brararo.jewelry.entity.CityData
import com.brararo.jewelry.entity.CityList
import com.brararo.jewelry.module.base.ViewModelActivity
import com.brararo.jewelry.module.login.InviteCodeActivity
import com.brararo.jewelry.utils.getCityData
import com.brararo.jewelry.utils.getDividerDecoration
import com.brararo.jewelry.utils.setCityData
import com.brararo.jewelry.utils.setToken
import com.brararo.jewelry.utils.setUserInfo
import com.brararo.jewelry.utils.singleTop
import com.brararo.jewelry.viewmodel.HomeViewModel
import java.io.Serializable

class CityActivity : ViewModelActivity<HomeViewModel>(R.layout.activity_city) {

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    private var array: Array<CityList>? = null
    private var mutableList: MutableList<CityList>? = null
    private var cityId: Int? = null

    companion object {

        private const val EXTRA_KEY = "EXTRA_KEY"

        /**
         * The list is sent as a typed array cast to Serializable; initUI reads it back under the
         * same key and turns it into the list the adapter shows.
         */
        fun startActivity(context: Context, mutableList: MutableList<CityList>) {
            context.startActivity(
                Intent(context, CityActivity::class.java)
                    .singleTop()
                    .putExtra(
                        EXTRA_KEY,
                        mutableList.toTypedArray() as Serializable
                    )
            )
        }
    }

    override fun initUI() {
        // The safe cast yields null when the extra is absent or of another type.
        array = intent?.getSerializableExtra(EXTRA_KEY) as? Array<CityList>
        mutableList = array?.toList() as MutableList<CityList>
        initRecyclerView()
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            showLoading(R.string.city_change_ing)
            // Uses whichever row selectedPosition points at; with no tap and no domain match this
            // is row 0.
            val item = mAdapter.getItem(mAdapter.selectedPosition)
            viewModel.value.changeCity(item.id)
        }
    }

    private val mAdapter = object : BaseQuickAdapter<CityList, BaseViewHolder>(
        R.layout.item_city_screen
    ) {

        // Index of the highlighted row. The setter redraws every row only when the index actually
        // changes, so setting the same position again costs nothing.
        var selectedPosition = 0
            set(value) {
                if (field != value) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun convert(holder: BaseViewHolder, item: CityList) {
            // A row is drawn as selected only if its adapter position equals selectedPosition.
            holder.itemView.isSelected = (selectedPosition == holder.adapterPosition)
            holder.setText(R.id.message, item.city_name)
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).run {
            mAdapter.setNewInstance(mutableList)
            adapter = mAdapter
            addItemDecoration(getDividerDecoration(R.color.app_line, 0.5f, 15, 15))
            mAdapter.setOnItemClickListener { _, _, position ->
                mAdapter.selectedPosition = position
            }
            // Every row is checked, so when several cities share the stored domain the last one
            // wins; for example, matches at rows 1 and 4 leave selectedPosition at 4.
            for (i in 0 until (mutableList?.size ?: 0)) {
                if (mutableList?.get(i)?.domain == getCityData()?.domain) {
                    mAdapter.selectedPosition = i
                }
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.changeCityLiveData.observe(this) {
            hideLoading()
            // A blank or null first_login_invite routes to the invite code screen with the
            // selected city id and CITY_CHANGE, and this activity stays open.
            if (it.first_login_invite.isNullOrBlank()) {
                InviteCodeActivity.startActivity(
                    this,
                    mAdapter.getItem(mAdapter.selectedPosition).id.toString(),
                    CITY_CHANGE
                )
            } else {
                setUserInfo(it)
                setToken(it.token)
                val item = mAdapter.getItem(mAdapter.selectedPosition)
                setCityData(
                    CityData(
                        item.id,
                        item.city_name,
                        item.domain
                    )
                )
                //发送消息
                RxBus.post(CityChangeEvent())
                finish()
            }
        }
        viewModel.value.subscribeCityInviteCode().observe(this) {
            //修改城市
            val item = mAdapter.getItem(mAdapter.selectedPosition)
            viewModel.value.changeCity(item.id)
        }
    }
}
