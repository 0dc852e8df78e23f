package air.stellio.player.Views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A frame whose last child is a panel that slides up over the others. Collapsed, only its top
 * [collapsedHeight] pixels show at the bottom; expanded, it covers the frame. A tap on the
 * collapsed strip or a vertical drag opens or closes it. While a scrollable view is set, a drag
 * that this view can still scroll stays with it.
 */
class SlidingUpPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var collapsedHeight = 0
    private var slideOffset = 0f
    private var animator: ValueAnimator? = null
    private var downY = 0f
    private var downX = 0f
    private var dragging = false
    private var dragStartOffset = 0f
    private var scrollableView: View? = null
    private var listeners = ArrayList<(Boolean) -> Unit>()
    private var notifiedExpanded = false

    private val panel: View?
        get() = if (childCount > 1) getChildAt(childCount - 1) else null

    fun setCollapsedHeight(height: Int) {
        collapsedHeight = height
        applyOffset()
    }

    fun isExpanded(): Boolean = slideOffset >= 1f

    /** Part-way open, between the strip and the full height. */
    fun isAnchored(): Boolean = slideOffset > 0f && slideOffset < 1f

    fun expandPanel() {
        animateTo(1f)
    }

    fun collapsePanel() {
        animateTo(0f)
    }

    fun togglePanel() {
        if (isExpanded()) collapsePanel() else expandPanel()
    }

    fun addPanelListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Drags that start on [view] and that it can scroll are left to it. [anchor] and [offset]
     * move the strip: the collapsed height becomes the anchor's bottom plus the offset.
     */
    fun setScrollableView(view: View?, enabled: Boolean, anchor: View?, offset: Int) {
        scrollableView = if (enabled) view else null
        if (anchor != null && anchor.height > 0) {
            setCollapsedHeight(anchor.bottom + offset)
        }
    }

    fun clearScrollableView() {
        scrollableView = null
    }

    private fun animateTo(target: Float) {
        animator?.cancel()
        if (!isLaidOut) {
            setOffset(target)
            return
        }
        animator = ValueAnimator.ofFloat(slideOffset, target).apply {
            duration = 250
            addUpdateListener { setOffset(it.animatedValue as Float) }
            start()
        }
    }

    private fun setOffset(offset: Float) {
        val wasExpanded = isExpanded()
        slideOffset = offset.coerceIn(0f, 1f)
        applyOffset()
        if (notifiedExpanded != isExpanded() && (slideOffset == 0f || slideOffset == 1f)) {
            notifiedExpanded = isExpanded()
            listeners.forEach { it(isExpanded()) }
        }
    }

    private fun applyOffset() {
        val panel = panel ?: return
        val range = (height - collapsedHeight).coerceAtLeast(0)
        panel.translationY = range * (1f - slideOffset)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyOffset()
    }

    private fun isOnPanel(ev: MotionEvent): Boolean {
        val panel = panel ?: return false
        return ev.y >= panel.translationY
    }

    private fun canScrollableViewTake(ev: MotionEvent, dy: Float): Boolean {
        val view = scrollableView ?: return false
        val location = IntArray(2)
        val own = IntArray(2)
        view.getLocationOnScreen(location)
        getLocationOnScreen(own)
        val y = ev.y + own[1] - location[1]
        val inside = y >= 0 && y <= view.height
        return inside && view.canScrollVertically(if (dy > 0) -1 else 1)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                downX = ev.x
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                if (!dragging && isOnPanel(ev) && abs(dy) > touchSlop && abs(dy) > abs(ev.x - downX)
                    && !canScrollableViewTake(ev, dy)) {
                    dragging = true
                    dragStartOffset = slideOffset
                    downY = ev.y
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragStartOffset = slideOffset
                return isOnPanel(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(ev.y - downY) > touchSlop) dragging = true
                if (dragging) {
                    val range = (height - collapsedHeight).coerceAtLeast(1)
                    setOffset(dragStartOffset - (ev.y - downY) / range)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    if (slideOffset > 0.5f) expandPanel() else collapsePanel()
                } else if (!isExpanded() && isOnPanel(ev)) {
                    expandPanel()
                }
                dragging = false
            }
        }
        return true
    }
}
