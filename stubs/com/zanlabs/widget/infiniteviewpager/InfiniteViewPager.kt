/*
 * Stand-in for InfiniteViewPager (zanlabs), because the library is not served by any package
 * registry. A ViewPager over an InfinitePagerAdapter: item positions are taken from the middle of
 * the repeated pages, and once started it moves to the next page every auto-scroll interval,
 * pausing while touched.
 */
package com.zanlabs.widget.infiniteviewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class InfiniteViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var autoScrollTime = 3000L
    private var autoScroll = false
    private val next = Runnable {
        val pages = adapter?.count ?: 0
        if (autoScroll && pages > 1) {
            super.setCurrentItem((currentItem + 1) % pages, true)
        }
        schedule()
    }

    fun setAutoScrollTime(time: Long) {
        autoScrollTime = time
    }

    fun startAutoScroll() {
        autoScroll = true
        schedule()
    }

    fun stopAutoScroll() {
        autoScroll = false
        removeCallbacks(next)
    }

    private fun schedule() {
        removeCallbacks(next)
        if (autoScroll) postDelayed(next, autoScrollTime)
    }

    /** The page of the item in the middle of the repeated pages. */
    private fun middlePage(item: Int): Int {
        val infinite = adapter as? InfinitePagerAdapter ?: return item
        val items = infinite.getItemCount()
        if (items <= 1) return item
        val middle = infinite.count / 2
        return middle - middle % items + item % items
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(middlePage(item))
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(middlePage(item), smoothScroll)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> removeCallbacks(next)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> schedule()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }
}
