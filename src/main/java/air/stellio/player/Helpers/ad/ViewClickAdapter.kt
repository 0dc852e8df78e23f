/*
 * Adapts a Kotlin lambda to View.OnClickListener and passes it the clicked view.
 */
package air.stellio.player.Helpers.ad

import android.view.View

class ViewClickAdapter(private val callback: (View) -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        callback(view)
    }
}
