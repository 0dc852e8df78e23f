/*
 * Holds a cover image's colours and their counts, filled in native code from a bitmap.
 */
package air.stellio.player.Datas

import air.stellio.player.MainActivity
import android.graphics.Bitmap

class CoverImageColor {
    @JvmField
    var colors: IntArray? = null
    @JvmField
    var colorCount: IntArray? = null

    /**
     * Needs colors to be set, or the !! throws.
     */
    val colorsCount: Int
        get() = colors!!.size

    /**
     * Valid only when both arrays are set, non-empty and of equal length.
     */
    private val isValid: Boolean
        get() {
            val colors = this.colors
            val colorCount = this.colorCount
            return colors != null && colorCount != null && colors.isNotEmpty() && colorCount.size == colors.size
        }

    companion object {
        fun fromBitmap(bitmap: Bitmap): CoverImageColor? {
            val coverImageColor = CoverImageColor()
            MainActivity.fillCoverImageColor(bitmap, coverImageColor)
            // Null is returned when the fill left the arrays unusable.
            return if (!coverImageColor.isValid) null else coverImageColor
        }
    }
}
