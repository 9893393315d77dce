// Stand-in for the com.fungo banner library (not served): a paging banner with a dot indicator that flips on a timer.
package com.fungo.banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fungo.banner.holder.BannerHolderCreator
import com.fungo.banner.holder.BaseBannerHolder

class BannerView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val pager = ViewPager2(context)
    private val indicator = LinearLayout(context)
    private var selectedRes = 0
    private var unselectedRes = 0
    private var pages: List<T> = emptyList()
    private val flip = Runnable {
        if (pages.size > 1) {
            val next = (pager.currentItem + 1) % pages.size
            pager.setCurrentItem(next, next != 0)
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val dp = resources.displayMetrics.density
        addView(indicator, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply { bottomMargin = (8 * dp).toInt() })
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                showIndicator(position)
                schedule()
            }
        })
    }

    fun setIndicatorRes(selectedRes: Int, unselectedRes: Int) {
        this.selectedRes = selectedRes
        this.unselectedRes = unselectedRes
        showIndicator(pager.currentItem)
    }

    fun <VH : BaseBannerHolder<T>> setPages(pages: List<T>, creator: BannerHolderCreator<T, VH>) {
        this.pages = pages
        pager.adapter = object : RecyclerView.Adapter<PageHolder<T>>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder<T> {
                val holder = creator.onCreateBannerHolder()
                val view = holder.createView(parent.context)
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                return PageHolder(view, holder)
            }

            override fun onBindViewHolder(holder: PageHolder<T>, position: Int) {
                holder.banner.onBindView(holder.itemView.context, position, pages[position])
            }

            override fun getItemCount() = pages.size
        }
        val dp = resources.displayMetrics.density
        indicator.removeAllViews()
        if (pages.size > 1) {
            repeat(pages.size) {
                indicator.addView(ImageView(context), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins((3 * dp).toInt(), 0, (3 * dp).toInt(), 0) })
            }
        }
        showIndicator(0)
        schedule()
    }

    private fun showIndicator(position: Int) {
        for (i in 0 until indicator.childCount) {
            (indicator.getChildAt(i) as ImageView)
                .setImageResource(if (i == position) selectedRes else unselectedRes)
        }
    }

    private fun schedule() {
        removeCallbacks(flip)
        if (pages.size > 1 && isAttachedToWindow) postDelayed(flip, DELAY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(flip)
        super.onDetachedFromWindow()
    }

    private class PageHolder<T>(view: View, val banner: BaseBannerHolder<T>) :
        RecyclerView.ViewHolder(view)

    companion object {
        private const val DELAY = 3000L
    }
}
