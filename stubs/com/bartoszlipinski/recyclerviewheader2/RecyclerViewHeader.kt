/*
 * Stand-in for RecyclerViewHeader2 (bartoszlipinski), because the served 2.0.1 is built against
 * the old support RecyclerView. A layout lying over the top of an AndroidX RecyclerView (its
 * sibling): attached, it makes room above the first row and moves up with the list as it scrolls.
 */
package com.bartoszlipinski.recyclerviewheader2

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        RelativeLayout(context, attrs, defStyle) {
    private var recycler: RecyclerView? = null

    private val decoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (isInFirstRow(parent, parent.getChildAdapterPosition(view))) outRect.top = height
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = follow()
    }

    private fun isInFirstRow(parent: RecyclerView, position: Int): Boolean {
        if (position == RecyclerView.NO_POSITION) return false
        val manager = parent.layoutManager
        return position < if (manager is GridLayoutManager) manager.spanCount else 1
    }

    fun attachTo(recyclerView: RecyclerView) {
        detach()
        recycler = recyclerView
        recyclerView.addItemDecoration(decoration)
        recyclerView.addOnScrollListener(scrollListener)
        follow()
    }

    fun detach() {
        recycler?.let {
            it.removeItemDecoration(decoration)
            it.removeOnScrollListener(scrollListener)
        }
        recycler = null
    }

    /** Keeps the header just above the first row, hidden once that row has scrolled away. */
    private fun follow() {
        val list = recycler ?: return
        val first = list.layoutManager?.findViewByPosition(0)
        if (first == null && list.childCount > 0) {
            visibility = View.INVISIBLE
            return
        }
        visibility = View.VISIBLE
        val rowTop = first?.top ?: (list.paddingTop + height)
        translationY = (list.top + rowTop - height - top).toFloat()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            recycler?.invalidateItemDecorations()
            post { follow() }
        }
    }
}
