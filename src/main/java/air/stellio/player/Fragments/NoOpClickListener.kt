/*
 * Click listener whose onClick does nothing with the clicked view.
 */
package air.stellio.player.Fragments

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // do nothing
    }
}
