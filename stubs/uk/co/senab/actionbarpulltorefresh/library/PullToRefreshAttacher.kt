/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher (chrisbanes), because the library
 * is not served by any package registry. It puts the header into the given container, follows
 * pulls down on its refreshable views (PullToRefreshLayout children, or views added here) that are
 * scrolled to their top, and starts a refresh through the listener once a pull is long enough.
 */
package uk.co.senab.actionbarpulltorefresh.library

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener
import kotlin.math.abs

/**
 * Puts the header at the top of the container, hidden, then follows touches forwarded to
 * onInterceptTouchEvent and onTouchEvent: a down on a view scrolled to its top records the start,
 * a move past the touch slop that is more down than sideways begins the pull, and progress is the
 * drop over half the view's height (at least 1 pixel). Reaching 1 starts the refresh at once, or
 * on lift with refreshOnUp; setRefreshing(true) shows the header without calling the listener, and
 * setRefreshing(false) hides it again.
 */
class PullToRefreshAttacher(activity: Activity, options: Options, private val container: FrameLayout) {
    val headerTransformer: HeaderTransformer = options.headerTransformer ?: DefaultHeaderTransformer()
    val headerView: View = if (options.headerLayout != 0)
        LayoutInflater.from(activity).inflate(options.headerLayout, container, false)
    else
        ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private val refreshOnUp = options.refreshOnUp
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private val refreshableViews = mutableListOf<View>()
    private var listener: OnRefreshListener? = null
    private var startX = 0f
    private var startY = -1f
    private var pulling = false
    private var readyToRefresh = false

    var isRefreshing = false
        private set

    init {
        container.addView(headerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        headerTransformer.onViewCreated(activity, headerView)
        headerTransformer.hideHeaderView()
    }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    /** A pull on this view (one that does not scroll, such as an error view) starts a refresh too. */
    fun addRefreshableView(view: View) {
        if (view in refreshableViews) return
        refreshableViews.add(view)
        view.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                onInterceptTouchEvent(v, event)
                true
            } else {
                onInterceptTouchEvent(v, event)
                onTouchEvent(v, event)
            }
        }
    }

    fun setRefreshing(refreshing: Boolean) {
        if (isRefreshing == refreshing) return
        pulling = false
        if (refreshing) startRefresh(null, false) else finishRefresh()
    }

    fun destroy() {
        refreshableViews.forEach { it.setOnTouchListener(null) }
        refreshableViews.clear()
        listener = null
        container.removeView(headerView)
    }

    private fun startRefresh(view: View?, fromTouch: Boolean) {
        isRefreshing = true
        headerTransformer.showHeaderView()
        headerTransformer.onRefreshStarted()
        if (fromTouch) listener?.onRefreshStarted(view)
    }

    private fun finishRefresh() {
        isRefreshing = false
        headerTransformer.onReset()
        headerTransformer.hideHeaderView()
    }

    /** Returns true once a downward pull of view has begun. */
    fun onInterceptTouchEvent(view: View, event: MotionEvent): Boolean {
        if (isRefreshing) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pulling = false
                startX = event.rawX
                startY = if (view.canScrollVertically(-1)) -1f else event.rawY
            }
            MotionEvent.ACTION_MOVE -> if (!pulling && startY >= 0) {
                val dy = event.rawY - startY
                if (dy > touchSlop && dy > abs(event.rawX - startX)) {
                    pulling = true
                    readyToRefresh = false
                    startY = event.rawY
                    headerTransformer.showHeaderView()
                    headerTransformer.onPulled(0f)
                } else if (-dy > touchSlop) {
                    startY = -1f
                }
            }
        }
        return pulling
    }

    fun onTouchEvent(view: View, event: MotionEvent): Boolean {
        if (!pulling) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val distance = maxOf(1f, view.height * PULL_DISTANCE)
                val pulled = (event.rawY - startY) / distance
                headerTransformer.onPulled(pulled)
                if (pulled >= 1f && !readyToRefresh) {
                    readyToRefresh = true
                    headerTransformer.onReleaseToRefresh()
                    if (!refreshOnUp) {
                        pulling = false
                        startRefresh(view, true)
                    }
                } else if (pulled < 1f) {
                    readyToRefresh = false
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pulling = false
                if (readyToRefresh && event.actionMasked == MotionEvent.ACTION_UP) {
                    startRefresh(view, true)
                } else {
                    finishRefresh()
                }
                readyToRefresh = false
            }
        }
        return true
    }

    private companion object {
        /** A pull over half the view's height starts the refresh. */
        const val PULL_DISTANCE = 0.5f
    }
}
