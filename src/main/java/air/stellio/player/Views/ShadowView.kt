/*
 * A FrameLayout that takes two drawables from XML. The first becomes its own background. The
 * second goes on a match_parent child View, which draws above that background. setColorFilter
 * applies or clears one color filter on both drawables together.
 */
package air.stellio.player.Views

import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.resetColorFilter
import android.content.Context
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class ShadowView : FrameLayout {
    private var shadowView: View? = null

    constructor(context: Context) : super(context) {
        applyAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(context, attrs)
    }

    /**
     * Without attributes, nothing is set and shadowView stays null. An exception while reading
     * keeps whatever was already applied, and the array is still recycled.
     */
    private fun applyAttributes(context: Context, attrs: AttributeSet?) {

        attrs?.let {

            val a = context.obtainStyledAttributes(it, StyleableAttrs.ShadowView)

            try {
                val mainBackground = a.getDrawable(0)
                val shadowBackground = a.getDrawable(1)

                mainBackground?.let {
                    background = it
                }

                shadowBackground?.let {
                    val shadowView = View(context)
                    shadowView.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The child takes the parent's drawable state, so a state-list shadow follows
                    // this layout's pressed or focused state.
                    shadowView.isDuplicateParentStateEnabled = true
                    shadowView.background = it
                    addView(shadowView)
                    this.shadowView = shadowView
                }
            } catch (err: Exception) {
            } finally {
                a.recycle()
            }
        }
    }

    /**
     * A null filter goes through resetColorFilter on each background; a non-null one is assigned
     * to both. Missing backgrounds are skipped.
     */
    fun setColorFilter(filter: ColorFilter?) {

        if (filter != null) {
            background?.colorFilter = filter
            shadowView?.background?.colorFilter = filter
        } else {
            background?.run {
                this.resetColorFilter()
            }
            shadowView?.background?.run {
                this.resetColorFilter()
            }
        }
    }
}
