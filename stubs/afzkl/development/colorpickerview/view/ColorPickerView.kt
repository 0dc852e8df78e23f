/*
 * Stand-in for ColorPickerView (afzkl / Daniel Nilsson), because the library is not served by any
 * package registry. A saturation/value square, a hue bar on its right and an optional alpha bar
 * below; touching or dragging on them picks the colour and tells the listener.
 */
package afzkl.development.colorpickerview.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ColorPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        View(context, attrs, defStyle) {
    interface OnColorChangedListener {
        fun onColorChanged(color: Int)
    }

    private val density = resources.displayMetrics.density
    private val barSize = 30 * density
    private val spacing = 10 * density
    private val trackerRadius = 5 * density

    /** Room left around the panels for the trackers and borders. */
    val drawingOffset: Float = maxOf(trackerRadius, 2 * density) * 1.5f

    private val hsv = floatArrayOf(0f, 0f, 1f)
    private var colorAlpha = 0xFF
    private var alphaSliderVisible = false
    private var listener: OnColorChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val satValRect = RectF()
    private val hueRect = RectF()
    private val alphaRect = RectF()
    /** The panel a drag started on: 0 none, 1 saturation/value, 2 hue, 3 alpha. */
    private var dragPanel = 0

    val color: Int
        get() = Color.HSVToColor(colorAlpha, hsv)

    fun setColor(color: Int, callback: Boolean) {
        colorAlpha = Color.alpha(color)
        Color.colorToHSV(color, hsv)
        invalidate()
        if (callback) listener?.onColorChanged(this.color)
    }

    fun setAlphaSliderVisible(visible: Boolean) {
        if (alphaSliderVisible != visible) {
            alphaSliderVisible = visible
            if (!visible) colorAlpha = 0xFF
            requestLayout()
            invalidate()
        }
    }

    fun setOnColorChangedListener(listener: OnColorChangedListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val square = width - barSize - spacing - 2 * drawingOffset
        val wanted = (square + 2 * drawingOffset + if (alphaSliderVisible) spacing + barSize else 0f).toInt()
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> minOf(wanted, MeasureSpec.getSize(heightMeasureSpec))
            else -> wanted
        }
        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val left = paddingLeft + drawingOffset
        val top = paddingTop + drawingOffset
        val right = w - paddingRight - drawingOffset
        val bottom = h - paddingBottom - drawingOffset - if (alphaSliderVisible) spacing + barSize else 0f
        hueRect.set(right - barSize, top, right, bottom)
        satValRect.set(left, top, hueRect.left - spacing, bottom)
        alphaRect.set(left, bottom + spacing, right, bottom + spacing + barSize)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        onSizeChanged(width, height, width, height)
    }

    /**
     * Panels are drawn without border lines and the alpha bar has no checkered backdrop. This is
     * unlike the library's ColorPickerView, which outlines each panel and shows a checker pattern
     * behind the alpha slider.
     */
    override fun onDraw(canvas: Canvas) {
        val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        val value = LinearGradient(0f, satValRect.top, 0f, satValRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP)
        val saturation = LinearGradient(satValRect.left, 0f, satValRect.right, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP)
        paint.shader = ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY)
        canvas.drawRect(satValRect, paint)

        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(360f - it * 60f, 1f, 1f)) }
        paint.shader = LinearGradient(0f, hueRect.top, 0f, hueRect.bottom, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(hueRect, paint)

        trackerPaint.color = if (hsv[2] > 0.5f && hsv[1] < 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(satValRect.left + hsv[1] * satValRect.width(),
                satValRect.top + (1f - hsv[2]) * satValRect.height(), trackerRadius, trackerPaint)
        trackerPaint.color = Color.WHITE
        val hueY = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height()
        canvas.drawRect(hueRect.left - 2 * density, hueY - 2 * density, hueRect.right + 2 * density, hueY + 2 * density, trackerPaint)

        if (alphaSliderVisible) {
            val opaque = Color.HSVToColor(hsv)
            paint.shader = LinearGradient(alphaRect.left, 0f, alphaRect.right, 0f,
                    opaque, opaque and 0x00FFFFFF, Shader.TileMode.CLAMP)
            canvas.drawRect(alphaRect, paint)
            val alphaX = alphaRect.left + (1f - colorAlpha / 255f) * alphaRect.width()
            canvas.drawRect(alphaX - 2 * density, alphaRect.top - 2 * density, alphaX + 2 * density, alphaRect.bottom + 2 * density, trackerPaint)
        }
        paint.shader = null
    }

    /**
     * Only touches move the trackers here, whereas the library's view also lets the trackball move
     * them.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragPanel = when {
                satValRect.contains(x, y) -> 1
                hueRect.contains(x, y) -> 2
                alphaSliderVisible && alphaRect.contains(x, y) -> 3
                else -> 0
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val handled = dragPanel != 0
                if (handled) pick(x, y)
                dragPanel = 0
                return handled
            }
        }
        if (dragPanel == 0) return false
        parent?.requestDisallowInterceptTouchEvent(true)
        pick(x, y)
        return true
    }

    private fun pick(x: Float, y: Float) {
        when (dragPanel) {
            1 -> {
                hsv[1] = ((x - satValRect.left) / satValRect.width()).coerceIn(0f, 1f)
                hsv[2] = 1f - ((y - satValRect.top) / satValRect.height()).coerceIn(0f, 1f)
            }
            2 -> hsv[0] = (360f - (y - hueRect.top) / hueRect.height() * 360f).coerceIn(0f, 360f)
            3 -> colorAlpha = (255 - (x - alphaRect.left) / alphaRect.width() * 255).toInt().coerceIn(0, 255)
            else -> return
        }
        invalidate()
        listener?.onColorChanged(color)
    }
}
