package air.stellio.player.Activities

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

/**
 * Scroll view of the purchase screens. It reports scrolling to its listener, and a view given to
 * updateStickyViews stays pinned to the top once the content scrolls past it.
 */
class StickyScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ScrollView(context, attrs) {

    var onScrollChangedListener: ((scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) -> Unit)? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedListener?.invoke(l, t, oldl, oldt)
    }

    fun updateStickyViews(viewId: Int) {
        val sticky = findViewById<View>(viewId) ?: return
        sticky.translationY = 0f
        // The view's top inside the scrolled content, walking up to this view.
        var top = 0
        var view: View = sticky
        while (view !== this) {
            top += view.top
            view = view.parent as? View ?: return
        }
        top -= getChildAt(0)?.top ?: 0
        if (scrollY > top) {
            sticky.translationY = (scrollY - top).toFloat()
        }
    }
}
