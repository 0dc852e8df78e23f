/*
 * Sets a CornerRadiusViewOutlineProvider and turns on clipping, so drawing is cut to that outline.
 */
package air.stellio.player.Helpers

import android.view.View

fun View.applyCornerRadiusOutlineProvider(roundedArea: CornerRadiusViewOutlineProvider.RoundedArea, radius: Int) {
    outlineProvider = CornerRadiusViewOutlineProvider(roundedArea, radius)
    this.clipToOutline = true
}
