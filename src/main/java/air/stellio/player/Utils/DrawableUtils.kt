package air.stellio.player.Utils

import air.stellio.player.Dialogs.ContextMenuDialog

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

/**
 * Generates a rounded drawable from the given [drawable].
 *
 * @param drawable the drawable to base the generated drawable on
 * @param corners the corner radius; 0 returns [drawable] unchanged
 * @param resources appResources
 * @return the generated rounded drawable
 */
fun applyCornerRadius(
    drawable: Drawable?,
    corners: Int,
    resources: Resources
): Drawable? {
    if (corners == 0) return drawable

    // Bitmaps get a rounded bitmap drawable, and colours are rebuilt with the same radius on every
    // corner. Any other drawable, including null, becomes a transparent ColorDrawable(0).
    return when (drawable) {
        is BitmapDrawable -> {
            RoundedBitmapDrawableFactory.create(resources, drawable.bitmap).apply {
                cornerRadius = corners.toFloat()
            }
        }
        is ColorDrawable -> {
            ContextMenuDialog.createRoundRectDrawable(
                drawable.color,
                corners,
                corners,
                corners,
                corners
            )
        }
        else -> ColorDrawable(0)
    }
}
