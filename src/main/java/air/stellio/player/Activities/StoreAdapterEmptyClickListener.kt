/*
 * Click listener that does nothing when a view is tapped.
 */
package air.stellio.player.Activities

import android.view.View

object StoreAdapterEmptyClickListener : View.OnClickListener {

    override fun onClick(view: View?) {
    }
}
