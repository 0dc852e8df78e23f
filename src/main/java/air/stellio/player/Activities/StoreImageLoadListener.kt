/*
 * Fresco image listener for store rows that ignores successful loads and passes any non-null load
 * failure to ErrorLogger; a null throwable is dropped.
 */
package air.stellio.player.Activities

import air.stellio.player.Fragments.ErrorLogger
import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo

class StoreImageLoadListener : BaseControllerListener<ImageInfo>() {

    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
    }

    override fun onFailure(id: String?, throwable: Throwable?) {
        throwable?.let {
            ErrorLogger.accept(it)
        }
    }
}
