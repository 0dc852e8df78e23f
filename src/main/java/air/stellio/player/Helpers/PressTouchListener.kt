/*
 * Turns raw touches into press changes: down reports pressed, up or cancel reports released, and
 * every other action is ignored.
 */
package air.stellio.player.Helpers

import android.view.MotionEvent
import android.view.View

/**
 * Common class for handling pressing events
 */

abstract class PressTouchListener : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onPressChanged(view, true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                onPressChanged(view, false)
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false
    }

    protected abstract fun onPressChanged(view: View, pressed: Boolean)

}
