/*
 * Exposes the Bitmap behind a Fresco image reference; the referenced image must be a
 * CloseableBitmap, or the cast throws ClassCastException.
 */
package air.stellio.player.Datas.x

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

val CloseableReference<CloseableImage>.bitmap: Bitmap
    get() = (get() as CloseableBitmap).underlyingBitmap
