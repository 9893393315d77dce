/*
 * Spaces grid items so that every column gives up the same share of the column spacing, and every
 * row after the first gets rowSpacing on top. Nothing is added on the outer edges.
 */
package com.brararo.jewelry.widget.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 网格间距：rowSpacing 为行间距，columnSpacing 为列间距（px），外边缘不留间距
 */
class GridItemDecoration(private val rowSpacing: Int, private val columnSpacing: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        outRect.left = column * columnSpacing / spanCount
        // Left and right together take the same width from each column. With 3 spans and a spacing
        // of 30, the columns get (0, 20), (10, 10) and (20, 0).
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount
        if (position >= spanCount) {
            outRect.top = rowSpacing
        }
    }
}
