/*
 * Supplies Widget3x1's name to the shared widget preference activity.
 */
package air.stellio.player.Activities

import air.stellio.player.Widgets.Widget3x1

class WPref3x1Activity : WidgetPreferenceActivity() {
    override fun getWidgetName(): String {
        return Widget3x1.getWidgetName()
    }
}
