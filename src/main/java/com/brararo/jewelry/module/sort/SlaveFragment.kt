/*
 * Shows one category's sub-entries from list data shared with the host activity. newInstance
 * stores an index in the arguments, and initUI reads it back before setting up the recycler view.
 * The listLiveData observer then uses that index to pick list[index] and hands that entry's slave
 * items to the adapter. Tapping an item whose id is non-null opens SortListActivity for that
 * Slave.
 */
package com.brararo.jewelry.module.sort

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.brararo.jewelry.config.Constant
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.entity.Slave
import com.brararo.jewelry.module.base.ViewModelFragment
import com.brararo.jewelry.utils.loadCropImage
import com.brararo.jewelry.viewmodel.SortViewModel

class SlaveFragment : ViewModelFragment<SortViewModel>(R.layout.fragment_sort_slave) {

    /**
     * activityViewModels gives every fragment of the same activity one SortViewModel, so each page
     * reads the same shared list.
     */
    override val viewModel: Lazy<SortViewModel> = activityViewModels()
    private val mAdapter = object : BaseQuickAdapter<Slave, BaseViewHolder>(R.layout.item_sort_slave) {
        override fun convert(holder: BaseViewHolder, item: Slave) {
            val ivGood = holder.setText(R.id.tvName, item.name).getView<ImageView>(R.id.ivGood)
            item.image?.let { ivGood.loadCropImage(it) }
        }
    }

    private var index: Int? = 0

    companion object {
        fun newInstance(index: Int = 0): SlaveFragment {
            val fragment = SlaveFragment()
            val args = Bundle()
            args.putInt(Constant.EXTRA_KEY, index)
            fragment.arguments = args
            return fragment
        }
    }


    override fun initUI() {
        // getInt yields 0 when the key is absent, so index becomes null only when no arguments
        // were set at all, and then the observer shows nothing.
        index = arguments?.getInt(Constant.EXTRA_KEY)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Items without an id are ignored on click, so only identifiable entries can open the
        // goods list.
        mAdapter.setOnItemClickListener { _, _, position ->
            mAdapter.data[position].id?.let {
                SortListActivity.startActivity(requireContext(), mAdapter.data[position])
            }
        }
        mAdapter.setEmptyView(R.layout.item_sort_empty)
        recyclerView.adapter = mAdapter
    }

    override fun initViewModel() {
        viewModel.value.listLiveData.observe(this) { list ->
            index?.let {
                mAdapter.setNewInstance(list[it].slave?.toMutableList())
            }
        }
    }

}
