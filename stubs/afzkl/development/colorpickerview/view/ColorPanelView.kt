/*
 * Stand-in for ColorPanelView (afzkl / Daniel Nilsson), because the library is not served by any
 * package registry: a bordered panel filled with one colour.
 */
package afzkl.development.colorpickerview.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ColorPanelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        View(context, attrs, defStyle) {
    private val border = resources.displayMetrics.density
    private val paint = Paint()
    private var color = Color.BLACK

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = Color.WHITE
        canvas.drawRect(border, border, width - border, height - border, paint)
        paint.color = color
        canvas.drawRect(border, border, width - border, height - border, paint)
    }
}
