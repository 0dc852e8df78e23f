/*
 * Stand-in for PagerSlidingTabStrip (astuetz), because the served 1.0.1 is built against the old
 * support ViewPager and lacks a custom-tab provider. A scrollable row of tabs for an AndroidX
 * ViewPager, one per page (the adapter's own views when it is a CustomTabProvider, else its page
 * titles), with an indicator line following the pager's scroll; a tap on a tab selects its page.
 */
package com.astuetz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

class PagerSlidingTabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        HorizontalScrollView(context, attrs, defStyle) {
    interface CustomTabProvider {
        fun getCustomTabView(position: Int): View
    }

    private val density = resources.displayMetrics.density
    private val tabsContainer = LinearLayout(context)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF666666.toInt() }
    private val indicatorHeight = 3 * density
    private var pager: ViewPager? = null
    private var delegate: ViewPager.OnPageChangeListener? = null
    private var currentPosition = 0
    private var currentOffset = 0f

    private val pageListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            currentPosition = position
            currentOffset = positionOffset
            scrollToTab(position, positionOffset)
            invalidate()
            delegate?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            updateSelection(position)
            delegate?.onPageSelected(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            delegate?.onPageScrollStateChanged(state)
        }
    }

    init {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        setWillNotDraw(false)
        tabsContainer.orientation = LinearLayout.HORIZONTAL
        addView(tabsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(pageListener)
        pager = viewPager
        viewPager.addOnPageChangeListener(pageListener)
        notifyDataSetChanged()
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        delegate = listener
    }

    fun setIndicatorColor(color: Int) {
        indicatorPaint.color = color
        invalidate()
    }

    /** Builds the tabs again from the pager's adapter. */
    fun notifyDataSetChanged() {
        tabsContainer.removeAllViews()
        val viewPager = pager ?: return
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tab = if (adapter is CustomTabProvider) {
                adapter.getCustomTabView(i).also { (it.parent as? ViewGroup)?.removeView(it) }
            } else {
                TextView(context).apply {
                    text = adapter.getPageTitle(i)
                    gravity = Gravity.CENTER
                    setSingleLine()
                    val padding = (16 * density).toInt()
                    setPadding(padding, 0, padding, 0)
                }
            }
            tab.isFocusable = true
            tab.setOnClickListener { viewPager.currentItem = i }
            tabsContainer.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        currentPosition = viewPager.currentItem
        currentOffset = 0f
        updateSelection(currentPosition)
    }

    private fun updateSelection(position: Int) {
        for (i in 0 until tabsContainer.childCount) tabsContainer.getChildAt(i).isSelected = i == position
    }

    private fun scrollToTab(position: Int, offset: Float) {
        val tab = tabsContainer.getChildAt(position) ?: return
        scrollTo((tab.left + offset * tab.width - (width - tab.width) / 2f).toInt().coerceAtLeast(0), 0)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = tabsContainer.getChildAt(currentPosition) ?: return
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        val next = tabsContainer.getChildAt(currentPosition + 1)
        if (next != null && currentOffset > 0f) {
            left += currentOffset * (next.left - left)
            right += currentOffset * (next.right - right)
        }
        canvas.drawRect(left, height - indicatorHeight, right, height.toFloat(), indicatorPaint)
    }
}
