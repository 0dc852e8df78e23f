package air.stellio.player.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * The equalizer curve above the band sliders: a smooth line through one point per band (x is the
 * band index, y the slider progress) and a horizontal line at the preamp level.
 */
class ChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        View(context, attrs, defStyle) {

    private val points = ArrayList<PointF>()
    private var level = 50f
    private var minX = 0f
    private var maxX = 11f
    private var minY = 0f
    private var maxY = 100f
    private var levelForeground: Drawable? = null

    private val density = context.resources.displayMetrics.density
    private val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }
    private val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.GRAY
    }
    private val path = Path()

    /**
     * The curve takes mainColor. The level line takes levelColor only when applyLevelColor is
     * set; otherwise it keeps the colour it had.
     */
    fun setColors(mainColor: Int, levelColor: Int, applyLevelColor: Boolean) {
        curvePaint.color = mainColor
        if (applyLevelColor) levelPaint.color = levelColor
        invalidate()
    }

    fun setLevelForeground(drawable: Drawable?) {
        levelForeground = drawable
        invalidate()
    }

    /** Moves one band's point; the point holds (band index, progress). */
    fun bandChanged(band: Int, point: PointF) {
        if (band in points.indices) {
            points[band] = point
            invalidate()
        }
    }

    fun setLevel(level: Float) {
        this.level = level
        invalidate()
    }

    fun setValues(values: List<PointF>, level: Int) {
        points.clear()
        points.addAll(values)
        this.level = level.toFloat()
        invalidate()
    }

    fun setValuesWithBounds(minX: Float, maxX: Float, minY: Float, maxY: Float, values: List<PointF>, level: Int) {
        this.minX = minX
        this.maxX = maxX
        this.minY = minY
        this.maxY = maxY
        setValues(values, level)
    }

    private fun toX(x: Float): Float {
        val w = width - paddingLeft - paddingRight
        return paddingLeft + if (maxX == minX) 0f else (x - minX) / (maxX - minX) * w
    }

    private fun toY(y: Float): Float {
        val h = height - paddingTop - paddingBottom
        return paddingTop + if (maxY == minY) 0f else (1f - (y - minY) / (maxY - minY)) * h
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val levelY = toY(level)
        canvas.drawLine(paddingLeft.toFloat(), levelY, (width - paddingRight).toFloat(), levelY, levelPaint)
        levelForeground?.let {
            val half = it.intrinsicHeight.coerceAtLeast(0) / 2
            it.setBounds(paddingLeft, levelY.toInt() - half, width - paddingRight, levelY.toInt() + half)
            it.draw(canvas)
        }
        if (points.isEmpty()) return
        path.reset()
        // Cubic segments with control points halfway between neighbours give a smooth curve that
        // passes through every band value.
        var prevX = toX(points[0].x)
        var prevY = toY(points[0].y)
        path.moveTo(prevX, prevY)
        for (i in 1 until points.size) {
            val x = toX(points[i].x)
            val y = toY(points[i].y)
            val midX = (prevX + x) / 2
            path.cubicTo(midX, prevY, midX, y, x, y)
            prevX = x
            prevY = y
        }
        canvas.drawPath(path, curvePaint)
    }
}
