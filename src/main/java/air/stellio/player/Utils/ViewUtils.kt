/*
 * Helpers that resize, pad, margin, animate and measure views, and track how far and which way a
 * list scrolls. The scroll tracking keeps its state in local variables shared by a touch listener
 * and a scroll listener. It compares each onScroll sample with the one before, and reports a
 * direction and a pixel offset to a callback. The state is cleared whenever scrolling goes idle.
 * The height animations write each animated value into the view's existing layout params and then
 * request a layout, so the view must already have params.
 */
package air.stellio.player.Utils

import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Helpers.AppLogger
import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import kotlin.math.abs

object ViewUtils {
    /** Shows the string in the given colour. */
    fun setColoredText(textView: TextView, @StringRes textRes: Int, @ColorRes colorRes: Int) {
        textView.setText(textRes)
        textView.setTextColor(ContextCompat.getColor(textView.context, colorRes))
    }

    /**
     * A null params object is replaced with plain ViewGroup.LayoutParams. Otherwise the existing
     * object is changed in place and reassigned, which makes the view lay out again.
     */
    fun setViewSize(view: View, width: Int, height: Int) {
        var params = view.layoutParams
        if (params == null) {
            params = ViewGroup.LayoutParams(width, height)
        } else {
            // Returning early when both sides already match avoids assigning the params and
            // requesting a needless layout.
            if (params.height == height && params.width == width) return
            params.height = height
            params.width = width
        }
        view.layoutParams = params
    }

    /**
     * Puts the list's divider above its first row too, as a header of the given height (the
     * list's own divider height when 0).
     */
    fun addTopDivider(listView: AbsListView?, height: Int) {
        // Only a ListView has a divider drawable and header views. A null list or any other
        // AbsListView, such as a grid, is left unchanged.
        val lv = listView as? android.widget.ListView ?: return
        val divider = View(lv.context)
        divider.background = lv.divider
        divider.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                if (height > 0) height else lv.dividerHeight)
        // The header is added with null data and as not selectable, so it cannot be clicked like a
        // row.
        lv.addHeaderView(divider, null, false)
    }

    /** Rows of a grid hold its column count of items; a plain list has one per row. */
    private fun getColumnCount(lv: AbsListView): Int =
            (lv as? android.widget.GridView)?.numColumns?.coerceAtLeast(1) ?: 1

    /**
     * Replaces any touch and scroll listeners already set on lv. The callback gets isDown (true
     * when content moves up and later rows come into view), an offset in pixels (null when it
     * could not be measured) and a flag that is false only for the idle reset.
     */
    fun attachScrollListener(lv: AbsListView, fragment: AbsListFragment<*, *, *>,
                             onTouchScrollListener: (isDown: Boolean, offset: Int?, isUserTouch: Boolean) -> Unit) {
        // -1 means no earlier sample yet. lastY and lastHeight hold the top and height of the
        // first visible child at that sample.
        var lastFirstVisibleItem = -1
        var lastY: Int? = null
        var lastHeight: Int? = null
        var lastScrollState: Int? = OnScrollListener.SCROLL_STATE_IDLE
        var isUserTouch = false

        // Returns false so the list still handles every event. The listener only records whether a
        // finger is down.
        lv.setOnTouchListener { _, event ->
            AppLogger.logError("#ActionBarScroll touchListener: event.action = ${event.action}")
            when (event.action){
                MotionEvent.ACTION_DOWN -> {
                    isUserTouch = true
                }
                MotionEvent.ACTION_UP -> {
                    isUserTouch = false
                }
            }
            false
        }

        lv.setOnScrollListener(object : OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                AppLogger.logError("#ActionBarScroll scrollListener: firstVisibleItem = $firstVisibleItem, visibleItemCount = $visibleItemCount, totalItemCount = $totalItemCount")
                val view = lv.getChildAt(0)
                // A larger first visible position than last time means scrolling down. On the
                // first sample, or when the position is unchanged, direction stays null here.
                var direction =
                        if (firstVisibleItem != lastFirstVisibleItem && lastFirstVisibleItem != -1) {
                            firstVisibleItem > lastFirstVisibleItem
                        } else {
                            null
                        }

                // When a row crosses the top edge, the divider under it scrolls too, so it is
                // added to the offset.
                val dividerHeight = if (lv is ListView) lv.dividerHeight else 0

                val columns = getColumnCount(lv)
                var moveOffset: Int? = null
                if (view != null) {
                    if (lastFirstVisibleItem != -1) {
                        val deltaY = firstVisibleItem - lastFirstVisibleItem
                        when {
                            // Same first row: a smaller top means the content moved up. From lastY
                            // 0 to top -30, isDown is true and the offset is 30.
                            deltaY == 0 -> {
                                direction = if (lastY != view.top) {
                                    lastY!! > view.top
                                } else {
                                    null
                                }
                                moveOffset = abs(lastY!! - view.top)
                            }
                            // One row forward (one grid row of columns items). The old first row's
                            // visible remainder plus the new row's scrolled part gives the offset.
                            // With lastHeight 100, lastY -80, top -10 and divider 2, the offset is
                            // 100 - 80 + 10 + 2 = 32.
                            deltaY == columns -> moveOffset = lastHeight!! + lastY!! - view.top + dividerHeight
                            // One row back. The new first row's visible part plus the old row's
                            // scrolled part gives the offset. With height 100, top -90, lastY -5
                            // and divider 2, the offset is 100 - 90 + 5 + 2 = 17. For jumps of
                            // more than one row the offset stays null.
                            deltaY == -columns -> moveOffset = view.height + view.top - lastY!! + dividerHeight
                        }
                    }
                    // The sample is saved only when a first child exists. An empty list keeps the
                    // old sample.
                    lastFirstVisibleItem = firstVisibleItem
                    lastHeight = view.height
                    lastY = view.top
                    AppLogger.logError("#ActionBarScroll scrollListener: isDown = $direction, offset = $moveOffset, lastScrollState = $lastScrollState, isUserTouch = $isUserTouch")
                    // A report needs a known direction and an offset that is non-zero or unknown.
                    // The list must also be scrolling or touched, and the fragment must be active
                    // in its host.
                    if (direction != null && (moveOffset == null || moveOffset != 0)) {
                        if (lastScrollState == null
                                || lastScrollState != OnScrollListener.SCROLL_STATE_IDLE
                                || isUserTouch) {
                            if (fragment.isActiveInHost()) {
                                onTouchScrollListener(direction, moveOffset, true)
                            }
                        }
                    }
                }
            }

            // A fling is recorded only when it follows a touch scroll. A fling that starts from
            // idle keeps the idle state, so its onScroll calls go unreported unless a finger is
            // down.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                AppLogger.logError("#ActionBarScroll scrollListener: scrollState = $scrollState")
                if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                    lastScrollState = scrollState
                } else if (lastScrollState != null
                        && lastScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    lastScrollState = scrollState
                }
                // On idle the callback gets isDown true and offset 0. The samples are then
                // cleared, so the next onScroll only records a new baseline.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    onTouchScrollListener(true, 0, false)
                    lastFirstVisibleItem = -1
                    lastHeight = null
                    lastY = null
                }
            }
        })
    }

    /**
     * Posted so the scroll runs on the UI thread after pending work such as layout. Below KitKat a
     * hidden AbsListView method is called with the negated distance, and any exception from it is
     * ignored, so no scroll happens.
     */
    fun scrollListBy(listView: AbsListView, y: Int) {
        listView.post(object :Runnable{
            override fun run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    listView.scrollListBy(y)
                } else {
                    // scrollListBy is unavailable here, so call the hidden scroll method reflectively
                    try {
                        val m = AbsListView::class.java.getDeclaredMethod("trackMotionScroll", Int::class.java, Int::class.java)
                        m.isAccessible = true
                        m.invoke(listView, -y, -y)
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    /**
     * With no params, list-row params are created with MATCH_PARENT width. With existing params,
     * only the height field is changed, in place.
     */
    fun setViewHeight(view: View?, height: Int) {
        if (view == null) return
        val paramsCompoundButton = view.layoutParams
        if (paramsCompoundButton == null) {
            view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        } else {
            if (paramsCompoundButton.height != height) {
                paramsCompoundButton.height = height
            }
        }
    }

    fun setPaddingTop(view: View?, top: Int) {
        view?.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
    }

    fun addPaddingTop(view: View?, top: Int) {
        view?.setPadding(view.paddingLeft, view.paddingTop + top, view.paddingRight, view.paddingBottom)
    }

    fun addPadding(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        view?.setPadding(
                view.paddingLeft + left,
                view.paddingTop + top,
                view.paddingRight + right,
                view.paddingBottom + bottom)
    }

    /**
     * Whichever view sits lower on screen (larger y) is made visible. The other is made INVISIBLE,
     * so it keeps its space. On equal y, view2 is the visible one. The two setters can be
     * replaced, for example to animate.
     */
    fun updateVisibilityByPosition(view1: View, view2: View,
                                   setView1Visibility: (visibility: Int) -> Unit = { view1.visibility = it },
                                   setView2Visibility: (visibility: Int) -> Unit = { view2.visibility = it }) {
        val location1 = IntArray(2)
        view1.getLocationOnScreen(location1)
        val location2 = IntArray(2)
        view2.getLocationOnScreen(location2)

        if (location1[1] > location2[1]) {
            setView1Visibility(View.VISIBLE)
            setView2Visibility(View.INVISIBLE)
        } else {
            setView1Visibility(View.INVISIBLE)
            setView2Visibility(View.VISIBLE)
        }
    }

    /**
     * Over 200 ms, the height goes from the current measured height to toHeight while viewGrad
     * turns from 180 to 0 degrees. The params object is read once and changed on each frame.
     */
    fun animateHeightCollapseGrad(viewHeight: View, viewGrad: View, toHeight: Int = 0) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("grad", 180f, 0f),
                PropertyValuesHolder.ofInt("height", viewHeight.height, toHeight))
        animator.duration = 200

        val params = viewHeight.layoutParams
        animator.addUpdateListener { valueAnimator ->
            params.height = valueAnimator.getAnimatedValue("height") as Int
            viewHeight.requestLayout()
            viewGrad.rotation = valueAnimator.getAnimatedValue("grad") as Float
        }
        animator.start()
    }

    /**
     * Mirror of the collapse: the height grows from fromHeight to height while viewGrad turns from
     * 0 to 180 degrees.
     */
    fun animateHeightExpandGrad(viewHeight: View, viewGrad: View, height: Int, fromHeight: Int = 0) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("grad", 0f, 180f),
                PropertyValuesHolder.ofInt("height", fromHeight, height))
        animator.duration = 200

        val params = viewHeight.layoutParams
        animator.addUpdateListener { valueAnimator ->
            params.height = valueAnimator.getAnimatedValue("height") as Int
            viewHeight.requestLayout()
            viewGrad.rotation = valueAnimator.getAnimatedValue("grad") as Float
        }
        animator.start()
    }

    /**
     * Animates from the current measured height to toHeight. Any listener is added before start,
     * so it also receives the start event.
     */
    fun animateHeight(viewHeight: View, toHeight: Int, listener: Animator.AnimatorListener?) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("height", viewHeight.height, toHeight))
        animator.duration = 200

        val params = viewHeight.layoutParams
        animator.addUpdateListener { valueAnimator ->
            params.height = valueAnimator.getAnimatedValue("height") as Int
            viewHeight.requestLayout()
        }
        listener?.let { animator.addListener(listener) }
        animator.start()
    }

    fun animateMarginHeight(viewHeight: View, toHeight: Int, fromHeight: Int,
                            listener: Animator.AnimatorListener?, changeBottomMargin: Boolean = false) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("height", fromHeight, toHeight))
        animator.duration = 200

        // This cast throws ClassCastException unless the parent gives the view margin params. The
        // start margin is read once, so each frame scales the original value.
        val params = viewHeight.layoutParams as ViewGroup.MarginLayoutParams
        val startBottomMargin = params.bottomMargin
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.getAnimatedValue("height") as Int
            params.height = value
            if (changeBottomMargin) {
                // Scales the starting margin toward 0 as value nears toHeight, and needs toHeight
                // != fromHeight. From 0 to 100 with margin 20, at value 50 the margin becomes 20 *
                // 50 / 100 = 10.
                params.bottomMargin = startBottomMargin * (toHeight - value) / (toHeight - fromHeight)
            }
            viewHeight.requestLayout()
        }
        listener?.let { animator.addListener(listener) }
        animator.start()
    }

    /**
     * Adds to the current top margin and relayouts. Views that have no margin params are left
     * unchanged.
     */
    fun addTopMargin(view: View?, top: Int) {
        val layoutParams = view?.layoutParams
        if (layoutParams != null && layoutParams is ViewGroup.MarginLayoutParams) {
            val currentTopMargin = layoutParams.topMargin
            layoutParams.topMargin = currentTopMargin + top

            view?.requestLayout()
        }
    }

    /**
     * Each null argument leaves that side's margin as it is. Layout is requested only for views
     * that have margin params.
     */
    fun setMargins(view: View?, left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
        val layoutParams = view?.layoutParams
        if (layoutParams != null && layoutParams is ViewGroup.MarginLayoutParams) {
            if (top != null) layoutParams.topMargin = top
            if (right != null) layoutParams.rightMargin = right
            if (left != null) layoutParams.leftMargin = left
            if (bottom != null) layoutParams.bottomMargin = bottom

            view?.requestLayout()
        }
    }

    /**
     * Each side defaults to the view's current padding, so callers pass only the sides they
     * change.
     */
    fun applyPadding(v: View, left: Int = v.paddingLeft, top: Int = v.paddingTop,
                     right: Int = v.paddingRight, bottom: Int = v.paddingBottom) {
        v.setPadding(left, top, right, bottom)
    }

    /**
     * A view with no parent, or a non-ViewGroup parent, is left alone.
     */
    fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Lays out the text at the given pixel width, with no extra line spacing and with font
     * padding. It returns null for null or blank text. Only the text size is copied from the
     * TextView, not its typeface or other paint settings.
     */
    fun buildStaticLayout(tv: TextView, width: Int): StaticLayout? {
        val tp = TextPaint()
        tp.isAntiAlias = true
        if (tv.text == null || tv.text.isNullOrBlank()) {
            return null
        }
        tp.textSize = tv.textSize
        @Suppress("DEPRECATION")
        return StaticLayout(tv.text.toString(), tp, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
    }
}
