/*
 * Wraps a possibly null Fresco image reference together with an integer index; getBitmap returns
 * null when no reference is held, otherwise the underlying bitmap.
 */
package air.stellio.player.Datas.x

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableImage

class BitmapHolder(private val imageRef: CloseableReference<CloseableImage>?, private val index: Int, text: String?) {
    fun getBitmap(): Bitmap? {
        return imageRef?.bitmap
    }

    fun getIndex(): Int {
        return index
    }

    fun getImageRef(): CloseableReference<CloseableImage>? {
        return imageRef
    }
}
