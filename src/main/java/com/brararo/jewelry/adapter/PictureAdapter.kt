/*
 * Manages a grid of up to maxCount picked images, plus a trailing blank slot for adding more.
 * realItemList holds only real image paths. The adapter's data mirrors it and appends an empty
 * string while fewer than maxCount are present; setNewInstance, addData and removeAt each rebuild
 * both together.
 */
package com.brararo.jewelry.adapter

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararo.jewelry.R
import com.brararo.jewelry.config.Constant
import com.brararo.jewelry.utils.loadCropImage

/**
 * 图片适配器
 */
class PictureAdapter(private val maxCount: Int, layoutResId: Int) : BaseQuickAdapter<Any, BaseViewHolder>(layoutResId) {

    private val realItemList = mutableListOf<String>()

    /**
     * realItemList is declared above this block, so it exists when the overridden setNewInstance
     * runs here and seeds the lone blank slot.
     */
    init {
        setNewInstance(null)
        addChildClickViewIds(R.id.ivDelete)
        setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.ivDelete) {
                this@PictureAdapter.removeAt(position)
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: Any) {
        convert(holder, item as String)
    }

    protected fun convert(holder: BaseViewHolder, item: String) {
        if (item.isNotBlank()) {
            holder.setGone(R.id.ivDelete, false)
            // Paths starting with "http" load as they are; others get Constant.baseUrl prepended.
            holder.getView<ImageView>(R.id.ivUpload).loadCropImage(if (item.startsWith("http")) item else Constant.baseUrl + item)
        } else {
            // 空白项为添加图片的占位
            holder.setGone(R.id.ivDelete, true)
            holder.getView<ImageView>(R.id.ivUpload).setImageDrawable(null)
        }
    }

    /**
     * With maxCount 3, [a, b] becomes [a, b, ""], the blank added to the caller's list, while [a,
     * b, c, d] is cut to a view of its first three with no blank.
     */
    override fun setNewInstance(list: MutableList<Any>?) {
        realItemList.clear()
        if (list == null) {
            super.setNewInstance(mutableListOf(""))
        } else if (list.size < maxCount) {
            realItemList.addAll(list as MutableList<String>)
            list.add("")
            super.setNewInstance(list)
        } else {
            list.subList(0, maxCount).also {
                realItemList.addAll(it as MutableList<String>)
                super.setNewInstance(it)
            }
        }
    }

    override fun addData(newData: Collection<Any>) {
        // Does nothing once full, and adds only as many as the free slots take. The placeholder is
        // re-appended only while the count is below maxCount.
        if (realItemList.size < maxCount) {
            // Example: maxCount 3 with one image, adding four keeps two of them, leaving three
            // images and no blank.
            realItemList.addAll((newData as Collection<String>).take(maxCount - realItemList.size))
            data.clear()
            data.addAll(realItemList)
            if (realItemList.size < maxCount) {
                data.add("")
                super.setList(data)
            } else {
                super.setList(data)
            }
        }
    }

    override fun removeAt(position: Int) {
        // Positions at or past the real count, such as the blank slot, are ignored.
        if (position >= realItemList.size)
            return
        data.clear()
        realItemList.removeAt(position)
        data.addAll(realItemList)
        if (realItemList.size < maxCount) {
            data.add("")
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the live internal list, not a copy.
     */
    fun getRealItem(): MutableList<String> {
        return realItemList
    }

}
