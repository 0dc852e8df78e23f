/*
 * Stand-in for SlidingMenu (jfeinstein10), because the library is not served by any package
 * registry. A layout holding a menu ("behind") view and the content ("above") view: the content
 * slides right to show the menu, by code or by a horizontal swipe, with shadows and fades drawn
 * at the seam.
 */
package com.jeremyfeinstein.slidingmenu.lib

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.RelativeLayout
import kotlin.math.abs

class SlidingMenu(context: Context) : RelativeLayout(context) {
    fun interface OnOpenListener {
        fun onOpen()
    }

    fun interface CanvasTransformer {
        fun transformCanvas(canvas: Canvas, percentOpen: Float)
    }

    companion object {
        const val TOUCHMODE_MARGIN = 0
        const val TOUCHMODE_FULLSCREEN = 1
        const val TOUCHMODE_NONE = 2
        const val LEFT = 0
    }

    private val behind = FrameLayout(context)
    private val above = FrameLayout(context)

    /**
     * Any value is stored but ignored, so the menu always opens from the left, unlike SlidingMenu,
     * whose setMode also handles RIGHT and LEFT_RIGHT and throws for any other value.
     */
    var mode = LEFT
    /**
     * A value other than the three touch modes is kept and acts like TOUCHMODE_NONE through
     * canStartDrag, unlike SlidingMenu, which throws for it.
     */
    var touchModeAbove = TOUCHMODE_MARGIN
    var isSlidingEnabled = true
    var touchmodeMarginThreshold = (48 * resources.displayMetrics.density).toInt()

    private var behindWidth = 0
    private var behindOffset = 0
    private var percentOpen = 0f
    private var openListener: OnOpenListener? = null
    private var canvasTransformer: CanvasTransformer? = null
    private var innerShadow: Drawable? = null
    private var innerShadowWidth = 0
    private var outerShadow: Drawable? = null
    private var outerShadowWidth = 0
    private var fadeEnabled = false
    private var fadeDegree = 0f
    private var contentFadeEnabled = false
    private var contentFadeDegree = 0f
    private var contentFadeColor = Color.BLACK
    private val fadePaint = Paint()
    /** Views whose touches never start a slide; a true value means only while they can still scroll left. */
    private val ignoredViews = LinkedHashMap<View, Boolean>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var animator: ValueAnimator? = null
    private var downX = 0f
    private var downY = 0f
    private var downPercent = 0f
    private var touchAllowed = false
    private var dragging = false

    init {
        addView(behind, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(above, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        behind.visibility = View.INVISIBLE
        setWillNotDraw(false)
    }

    fun setContent(view: View) {
        above.removeAllViews()
        above.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun setMenu(view: View) {
        behind.removeAllViews()
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        behind.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** The menu's width: set directly, or the layout's width less the offset left for the content. */
    private val menuWidth: Int
        get() = if (behindWidth > 0) behindWidth else maxOf(0, width - behindOffset)

    fun setBehindOffsetRes(resId: Int) {
        behindOffset = resources.getDimensionPixelOffset(resId)
        requestLayout()
    }

    /**
     * A width set here outranks any behind offset, whatever the order of the two calls.
     * SlidingMenu instead turns the width into an offset against the display width, so there the
     * later call wins.
     */
    fun setBehindWidthRes(resId: Int) {
        behindWidth = resources.getDimensionPixelSize(resId)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val menu = if (behindWidth > 0) behindWidth else maxOf(0, width - behindOffset)
        if (menu > 0) behind.layoutParams.width = menu
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        applyOpen(percentOpen)
    }

    fun setOnOpenListener(listener: OnOpenListener?) {
        openListener = listener
    }

    fun setBehindCanvasTransformer(transformer: CanvasTransformer?) {
        canvasTransformer = transformer
    }

    fun setInnerShadowDrawable(resId: Int) {
        innerShadow = context.resources.getDrawable(resId, context.theme)
        invalidate()
    }

    fun setInnerShadowWidth(width: Int) {
        innerShadowWidth = width
        invalidate()
    }

    fun setOuterShadowDrawable(resId: Int) {
        outerShadow = context.resources.getDrawable(resId, context.theme)
        invalidate()
    }

    fun setOuterShadowWidth(width: Int) {
        outerShadowWidth = width
        invalidate()
    }

    fun setFadeEnabled(enabled: Boolean) {
        fadeEnabled = enabled
    }

    fun setFadeDegree(degree: Float) {
        fadeDegree = degree
    }

    fun setContentFadeEnabled(enabled: Boolean) {
        contentFadeEnabled = enabled
    }

    fun setContentFadeDegree(degree: Float) {
        contentFadeDegree = degree
    }

    fun setContentFadeColor(color: Int) {
        contentFadeColor = color
    }

    fun isMenuShowing(): Boolean = percentOpen >= 1f || (animator?.isRunning == true && targetOpen)

    private var targetOpen = false

    fun showMenu(animate: Boolean) = slideTo(1f, animate)

    fun showContent(animate: Boolean) = slideTo(0f, animate)

    fun toggle(animate: Boolean) = if (isMenuShowing()) showContent(animate) else showMenu(animate)

    @JvmOverloads
    fun addIgnoredView(view: View, whileScrollable: Boolean = false) {
        ignoredViews[view] = whileScrollable
    }

    fun removeIgnoredView(view: View) {
        ignoredViews.remove(view)
    }

    private fun slideTo(target: Float, animate: Boolean) {
        animator?.cancel()
        targetOpen = target >= 1f
        if (!animate || width == 0) {
            applyOpen(target)
            onSettled()
            return
        }
        animator = ValueAnimator.ofFloat(percentOpen, target).apply {
            duration = (250 * abs(target - percentOpen)).toLong().coerceAtLeast(1)
            addUpdateListener { applyOpen(it.animatedValue as Float) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    if (animator === animation) onSettled()
                }
            })
            start()
        }
    }

    private fun onSettled() {
        if (percentOpen >= 1f) openListener?.onOpen()
    }

    private fun applyOpen(percent: Float) {
        percentOpen = percent.coerceIn(0f, 1f)
        val w = menuWidth
        above.translationX = percentOpen * w
        behind.translationX = -(1f - percentOpen) * w / 3f
        behind.visibility = if (percentOpen > 0f) View.VISIBLE else View.INVISIBLE
        invalidate()
    }

    private fun isIgnored(x: Float, y: Float): Boolean {
        val rect = Rect()
        val origin = IntArray(2)
        getLocationOnScreen(origin)
        for ((view, whileScrollable) in ignoredViews) {
            if (!view.isShown || !view.getGlobalVisibleRect(rect)) continue
            if (rect.contains((x + origin[0]).toInt(), (y + origin[1]).toInt())) {
                if (!whileScrollable || view.canScrollHorizontally(-1)) return true
            }
        }
        return false
    }

    private fun canStartDrag(x: Float, y: Float): Boolean {
        if (!isSlidingEnabled || menuWidth == 0) return false
        if (percentOpen > 0f) return x >= percentOpen * menuWidth
        if (isIgnored(x, y)) return false
        return when (touchModeAbove) {
            TOUCHMODE_FULLSCREEN -> true
            TOUCHMODE_MARGIN -> x <= touchmodeMarginThreshold
            else -> false
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                downPercent = percentOpen
                dragging = false
                touchAllowed = canStartDrag(ev.x, ev.y)
                // a touch on the visible part of the content closes an open menu
                return touchAllowed && percentOpen > 0f
            }
            MotionEvent.ACTION_MOVE -> if (touchAllowed && !dragging) {
                val dx = ev.x - downX
                // a closed menu opens with a swipe right, an open one closes with a swipe left
                val towardsMenu = if (percentOpen <= 0f) dx > 0 else dx < 0
                if (towardsMenu && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
                    dragging = true
                    animator?.cancel()
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!touchAllowed) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(ev.x - downX) > touchSlop) dragging = true
                if (dragging) applyOpen(downPercent + (ev.x - downX) / menuWidth)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    slideTo(if (percentOpen > 0.5f) 1f else 0f, true)
                } else if (percentOpen > 0f && ev.actionMasked == MotionEvent.ACTION_UP) {
                    showContent(true)
                }
                dragging = false
                touchAllowed = false
            }
        }
        return true
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        if (child !== behind) return super.drawChild(canvas, child, drawingTime)
        if (percentOpen <= 0f) return false
        canvas.save()
        canvasTransformer?.transformCanvas(canvas, percentOpen)
        val result = super.drawChild(canvas, child, drawingTime)
        canvas.restore()
        if (fadeEnabled) {
            fadePaint.color = Color.argb((255 * fadeDegree * (1f - percentOpen)).toInt().coerceIn(0, 255), 0, 0, 0)
            canvas.drawRect(0f, 0f, percentOpen * menuWidth, height.toFloat(), fadePaint)
        }
        return result
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (percentOpen <= 0f) return
        val seam = (percentOpen * menuWidth).toInt()
        innerShadow?.let {
            it.setBounds(seam - innerShadowWidth, 0, seam, height)
            it.draw(canvas)
        }
        outerShadow?.let {
            it.setBounds(seam, 0, seam + outerShadowWidth, height)
            it.draw(canvas)
        }
        if (contentFadeEnabled) {
            val alpha = (Color.alpha(contentFadeColor) * contentFadeDegree * percentOpen).toInt().coerceIn(0, 255)
            fadePaint.color = (contentFadeColor and 0x00FFFFFF) or (alpha shl 24)
            canvas.drawRect(seam.toFloat(), 0f, width.toFloat(), height.toFloat(), fadePaint)
        }
    }
}
