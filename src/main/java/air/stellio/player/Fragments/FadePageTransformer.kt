/*
 * Fades pager pages by their distance from the centre: alpha is 1 minus the absolute position, so
 * a page at 0.5 gets alpha 0.5.
 */
package air.stellio.player.Fragments

import androidx.viewpager.widget.ViewPager
import android.view.View
import kotlin.math.abs

internal object FadePageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        if (position == 0f) {
            view.alpha = 1f
        } else {
            view.alpha = 1 - abs(position)
        }
    }
}
