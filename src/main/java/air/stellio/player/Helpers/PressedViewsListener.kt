/*
 * Copies the press state of the touched view onto every view given at construction; the touched
 * view changes only if listed.
 */
package air.stellio.player.Helpers

import android.view.View

/***
 * Listener для выставления isPressed в группе views
 */

class PressedViewsListener(vararg viewsGetsPress: View) : PressTouchListener() {
    private val views = viewsGetsPress

    override fun onPressChanged(view: View, pressed: Boolean) {
        for (v in views) {
            v.isPressed = pressed
        }
    }
}
