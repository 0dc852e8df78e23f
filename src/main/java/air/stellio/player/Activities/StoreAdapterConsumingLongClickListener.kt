/*
 * Marks every long press as handled and does nothing else.
 */
package air.stellio.player.Activities

import android.view.View

object StoreAdapterConsumingLongClickListener : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        //  consume
        return true;
    }
}
