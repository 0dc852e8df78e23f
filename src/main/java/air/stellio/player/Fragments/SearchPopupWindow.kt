/*
 * Provides a transparent popup over the activity's content view that has zero width and full
 * height, keeps the soft keyboard visible in resize mode, and reports the bottom edge of the
 * visible window frame. A global layout listener on its root layout compares each frame's bottom
 * with lastBottom and passes only changes to the listener given to setResizeListener. showAtAnchor
 * attaches the popup at the top-left of the content view, and dismissPopup clears the listener
 * before dismissing, so no more edges are reported.
 */
package air.stellio.player.Fragments

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow

class SearchPopupWindow(private val activity: Activity) : PopupWindow(activity) {
    private var anchorView: View? = null
    /**
     * Starts at 0, so the first layout pass with a nonzero bottom is reported; after that, only a
     * moved edge is reported.
     */
    private var lastBottom = 0
    private val rootLayout: LinearLayout = createRootLayout()
    private var resizeListener: ((Int) -> Unit)? = null
    init {
        contentView = rootLayout
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED

        anchorView = activity.findViewById(android.R.id.content)
        setWidth(0)
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            rootLayout.getWindowVisibleDisplayFrame(rect)
            val newBottom = rect.bottom
            if (lastBottom != newBottom) {
                lastBottom = newBottom
                resizeListener?.invoke(newBottom)
            }
        }
    }

    private fun createRootLayout(): LinearLayout {
        val layout = LinearLayout(activity)
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        layout.background = ColorDrawable(Color.TRANSPARENT)

        return layout
    }

    fun showAtAnchor() {
        // Does nothing while the popup is already showing or before the content view is attached
        // to a window, since showAtLocation needs that window's token.
        if (isShowing || anchorView?.windowToken == null) {
            return
        }

        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0) // Подключаем к экрану
    }

    fun dismissPopup() {
        resizeListener = null
        dismiss()
    }

    fun setResizeListener(listener: (Int) -> Unit) {
        this.resizeListener = listener
    }
}
