/*
 * On tap, calls the toggleVkPlugin extension from the menu package on the store activity.
 */
package air.stellio.player.Activities

import air.stellio.player.menu.toggleVkPlugin
import android.view.View

/**
 * From InstallButtonUpdater
 */
class StoreOpenClickListener(private val outer: InstallButtonUpdater) : View.OnClickListener {

    override fun onClick(view: View?) {
        outer.storeAdapter.storeActivity.toggleVkPlugin()
    }
}
