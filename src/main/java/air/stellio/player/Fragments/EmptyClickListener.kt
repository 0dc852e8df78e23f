/*
 * Click listener that ignores every click, so the tap stops at this view.
 */
package air.stellio.player.Fragments

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // do nothing
    }
}
