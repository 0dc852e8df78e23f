/*
 * Turns a cover URL emitted by an Rx stream into a decoded bitmap and passes it to callback,
 * together with the track and the stored width and height. An empty or null URL calls back at once
 * with null bitmap, URL and colours. Otherwise a Fresco request, resized to a square of the
 * screen's long side, is started. Its data source is stored in dataSourceRef so the holder of that
 * Ref can reach it, transform runs on it, and a subscriber reports the result on AsyncTask's
 * thread pool.
 */
package air.stellio.player.Services

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.ResourcesHelper

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

class CoverLoadConsumer<T>(
    private val callback: (AbsAudio, Int, Int, Bitmap?, String?, ColorUtils.CoverColors?) -> Unit, private val track: AbsAudio,
    private val width: Int,
    private val height: Int,
    private val dataSourceRef: Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>,
    private val transform: (DataSource<CloseableReference<CloseableImage>>.() -> Unit)?
): Consumer<String> {

    override fun accept(coverUrl: String?) {
        if (TextUtils.isEmpty(coverUrl)) {
            callback.invoke(track, width, height, null, null, null)
        } else {
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl))
                    .setResizeOptions(ResizeOptions.forSquareSize(ResourcesHelper.screenLongSide))
                    .build()
            // The Ref is written before transform and subscribe run, so the two non-null
            // assertions below always see this fresh data source.
            dataSourceRef.element = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null)
            transform?.invoke(dataSourceRef.element!!)
            dataSourceRef.element!!.subscribe(object : com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                override fun onNewResultImpl(bitmap: Bitmap?) {
                    // A successful fetch can still yield a null bitmap. The URL is then still
                    // passed, but the colours are null because extraction runs only on a real
                    // bitmap.
                    callback.invoke(track,
                            width,
                            height,
                            bitmap,
                            coverUrl,
                            bitmap?.let { ColorUtils.extractCoverColors(it) })
                }

                // Failure reports null for bitmap, URL and colours, exactly as an empty URL does.
                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    callback.invoke(track,
                            width,
                            height,
                            null,
                            null,
                            null)
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

}
