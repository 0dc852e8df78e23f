/*
 * Supplies a view outline with rounded corners on the top edge, the bottom edge, or all four, by
 * stretching the rounded rectangle past the view's bounds.
 */
package air.stellio.player.Helpers

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CornerRadiusViewOutlineProvider(private val mRoundedArea: RoundedArea, private val radius: Int) :
  ViewOutlineProvider() {

  enum class RoundedArea {
    TOP,
    BOTTOM,
    DEFAULT
  }

  override fun getOutline(view: View, outline: Outline) {
    // The outline is pushed past the edge whose corners should stay square
    val (topDelta, bottomDelta) = when (mRoundedArea) {
      RoundedArea.TOP -> {
        0 to radius
      }
      RoundedArea.BOTTOM -> {
        radius to 0
      }
      RoundedArea.DEFAULT -> {
        0 to 0
      }
    }
    // Example: TOP with radius 8 on a 100-pixel-high view spans 0 to 108, so the bottom corners
    // fall outside the view.
    outline.setRoundRect(0, 0 - topDelta, view.width, view.height + bottomDelta, radius.toFloat())
  }
}
