/*
 * Category screen: tapping a category on the left shows its page in a ViewPager2 on the right.
 * Each category has one SlaveFragment, created with only its index. Categories come from
 * getCategory on the activity-scoped SortViewModel. Each new list resets the selection to the
 * first item and builds a fresh pager adapter.
 */
package com.brararo.jewelry.module.sort

import androidx.fragment.app.activityViewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.brararo.jewelry.R
import com.brararo.jewelry.adapter.SortAdapter
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.viewmodel.SortViewModel
import kotlinx.android.synthetic.main.fragment_sort.*

/**
 * 分类：左侧分类，右侧每个分类一页 SlaveFragment
 */
class SortFragment : ViewModelFragment<SortViewModel>(R.layout.fragment_sort) {

    /** 与 SlaveFragment 共用 activity 范围的 SortViewModel */
    override val viewModel: Lazy<SortViewModel> = activityViewModels()

    private val sortAdapter = SortAdapter()

    override fun initUI() {
        // Swiping is turned off, so the page changes only through a category tap and stays in step
        // with the highlighted row.
        vpSlave.isUserInputEnabled = false
        sortAdapter.setOnItemClickListener { _, _, position ->
            sortAdapter.selectedPosition = position
            sortAdapter.notifyDataSetChanged()
            vpSlave.setCurrentItem(position, false)
        }
        rvSort.adapter = sortAdapter
    }

    override fun initData() {
        viewModel.value.getCategory()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.listLiveData.observe(this) { list ->
            sortAdapter.selectedPosition = 0
            sortAdapter.setNewInstance(list.toMutableList())
            vpSlave.adapter = object : FragmentStateAdapter(this) {
                override fun getItemCount() = list.size
                override fun createFragment(position: Int) = SlaveFragment.newInstance(position)
            }
        }
    }
}
