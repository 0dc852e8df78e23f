package air.stellio.player.Helpers

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Keeps a drag on a seek bar inside the seek bar: while the finger is down, no parent (the sliding
 * menu, a pager or a scroll view) may take the gesture over. The seek bar still handles the touch.
 */
class SeekBarTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }
}
