/*
 * Stand-in for InfiniteViewPager's CirclePageIndicator (zanlabs), because the library is not
 * served by any package registry: a row of circles, one per item, the current one filled.
 */
package com.zanlabs.widget.infiniteviewpager.indicator

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter

/**
 * Draws one circle per adapter item, centred across the width, filling the one for the current
 * page modulo the item count, so page 2503 of an InfinitePagerAdapter with 5 items fills circle 3;
 * it redraws on page selection, adapter swaps and data changes.
 */
class CirclePageIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val radius = 3 * resources.displayMetrics.density
    private val gap = 6 * resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }
    private var pager: ViewPager? = null
    private var observed: PagerAdapter? = null
    private val observer = object : DataSetObserver() {
        override fun onChanged() = invalidate()
    }
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = invalidate()
    }

    fun setViewPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(pageListener)
        pager = viewPager
        viewPager.addOnPageChangeListener(pageListener)
        viewPager.addOnAdapterChangeListener { _, _, adapter -> observe(adapter) }
        observe(viewPager.adapter)
    }

    private fun observe(adapter: PagerAdapter?) {
        observed?.unregisterDataSetObserver(observer)
        observed = adapter
        adapter?.registerDataSetObserver(observer)
        invalidate()
    }

    private val itemCount: Int
        get() = observed?.let { if (it is InfinitePagerAdapter) it.getItemCount() else it.count } ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * radius + 2 * stroke.strokeWidth).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = itemCount
        if (count <= 0) return
        val current = (pager?.currentItem ?: 0) % count
        val step = 2 * radius + gap
        var x = (width - (count * step - gap)) / 2 + radius
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            canvas.drawCircle(x, y, radius, if (i == current) fill else stroke)
            x += step
        }
    }
}
