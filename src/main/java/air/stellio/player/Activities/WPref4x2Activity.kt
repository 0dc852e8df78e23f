/*
 * Supplies Widget4x2's name, read as a property, to the widget preference activity.
 */
package air.stellio.player.Activities

import air.stellio.player.Widgets.Widget4x2

class WPref4x2Activity : WidgetPreferenceActivity() {
    override fun getWidgetName(): String {
        return Widget4x2.widgetName
    }
}
