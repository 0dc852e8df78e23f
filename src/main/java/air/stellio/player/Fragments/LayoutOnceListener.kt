/*
 * On the first global layout pass, unregisters itself and then sets the view as the player panel's
 * scrollable view with the given anchor and offset, so the setup runs only once.
 */
package air.stellio.player.Fragments

import air.stellio.player.MainActivity
import android.view.View
import android.view.ViewTreeObserver

class LayoutOnceListener(
    private val ignoredView: View,
    private val activity: MainActivity,
    private val anchorView: View,
    private val offset: Int
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        ignoredView.viewTreeObserver.removeGlobalOnLayoutListener(this)
        activity.playerPanel()
            .setScrollableView(ignoredView, true, anchorView, offset)
    }
}
