/*
 * Stand-in for InfiniteViewPager's InfinitePagerAdapter (zanlabs), because the library is not
 * served by any package registry. Its pages repeat the items many times over, so the pager can
 * keep moving the same way; page views are reused through convertView.
 */
package com.zanlabs.widget.infiniteviewpager

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

abstract class InfinitePagerAdapter : PagerAdapter() {
    private val recycled = ArrayDeque<View>()

    abstract fun getView(position: Int, convertView: View?, container: ViewGroup): View

    abstract fun getItemCount(): Int

    override fun getCount(): Int {
        val items = getItemCount()
        return if (items > 1) items * LOOPS else items
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = getView(position % getItemCount(), recycled.removeFirstOrNull(), container)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        container.removeView(view)
        recycled.addLast(view)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    /** Pages are rebuilt on each data change, since the items behind a position may change. */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    internal companion object {
        const val LOOPS = 1000
    }
}
