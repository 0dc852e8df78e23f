/*
 * A shared click listener whose clicks do nothing.
 */
package air.stellio.player.menu

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
