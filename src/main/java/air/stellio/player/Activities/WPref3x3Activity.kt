/*
 * Supplies Widget3x3's name to the widget preference activity and, once the view is ready, hides
 * checkCover while keeping its layout space.
 */
package air.stellio.player.Activities

import air.stellio.player.Widgets.Widget3x3

import android.view.View

class WPref3x3Activity : WidgetPreferenceActivity() {
    override fun getWidgetName(): String {
        return Widget3x3.getWidgetName()
    }

    override fun onViewReady(view: View) {
        super.onViewReady(view)
        checkCover.visibility = View.INVISIBLE
    }
}
