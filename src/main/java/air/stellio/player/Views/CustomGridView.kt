/*
 * A GridView that emulates clip bounds below API 18, where View.getClipBounds and setClipBounds
 * aren't available. From API 18 on, both calls go straight to the superclass. Below that,
 * setClipBounds keeps a copy in mClipBounds, invalidates the affected area, and draw() clips the
 * canvas to it before drawing.
 */
package air.stellio.player.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.GridView

class CustomGridView : GridView {
    // Before API 18 the clip bounds are kept here and applied in draw()
    private var mClipBounds: Rect? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attributeSet: AttributeSet, i: Int) : super(context, attributeSet, i) {}

    override fun draw(canvas: Canvas) {
        if (this.mClipBounds != null) {
            canvas.clipRect(this.mClipBounds!!)
        }
        super.draw(canvas)
    }

    /**
     * Below API 18 this returns a copy, so a caller can't change the stored clip, or null when no
     * clip is set.
     */
    override fun getClipBounds(): Rect? {
        var rect: Rect? = null
        if (Build.VERSION.SDK_INT >= 18) {
            return super.getClipBounds()
        }
        if (this.mClipBounds != null) {
            rect = Rect(this.mClipBounds)
        }
        return rect
    }

    override fun setClipBounds(rect: Rect?) {
        if (Build.VERSION.SDK_INT >= 18) {
            super.setClipBounds(rect)
        } else if (rect != this.mClipBounds) {
            // Equal rects (compared with Rect.equals) skip this block. Setting the first clip or
            // removing the clip redraws the whole view, because there is no earlier rect to bound
            // the change.
            if (rect != null) {
                if (this.mClipBounds != null) {
                    // Invalidates the union of the old and new rects so both regions are redrawn.
                    // For example, old (0,0,100,100) and new (50,50,200,80) invalidate
                    // (0,0,200,100).
                    invalidate(Math.min(rect.left, this.mClipBounds!!.left), Math.min(rect.top, this.mClipBounds!!.top), Math.max(rect.right, this.mClipBounds!!.right), Math.max(rect.bottom, this.mClipBounds!!.bottom))
                } else {
                    invalidate()
                }
            } else {
                invalidate()
            }

            // Copies the rect so later changes to the caller's Rect don't move the clip.
            this.mClipBounds = if (rect != null) Rect(rect) else null
        }
    }
}
