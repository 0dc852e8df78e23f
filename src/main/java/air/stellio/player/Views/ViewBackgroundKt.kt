/*
 * Sets or clears a background color filter. A ShadowView uses its own setColorFilter so its
 * child's drawable changes as well.
 */
package air.stellio.player.Views

import air.stellio.player.Utils.resetColorFilter
import android.graphics.ColorFilter
import android.view.View

fun View.setBackgroundColorFilter(filter: ColorFilter?) {
    if(this is ShadowView) {
        setColorFilter(filter)
    } else {
        if (filter == null) {
            background?.run {
                this.resetColorFilter()
            }
        } else {
            background?.colorFilter = filter
        }
    }
}
