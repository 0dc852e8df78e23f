/*
 * Supplies Widget4x1_1's name to the shared widget preference activity.
 */
package air.stellio.player.Activities

import air.stellio.player.Widgets.Widget4x1_1

class WPref4x1_1Activity : WidgetPreferenceActivity() {
    override fun getWidgetName(): String {
        return Widget4x1_1.getWidgetName()
    }
}
