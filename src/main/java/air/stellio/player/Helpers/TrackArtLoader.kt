/*
 * Loads the cover art of the last saved track without going through the player. loadArt reads that
 * track, its index and the track count from preferences, asks the track for a cover URL, and
 * passes each emitted URL to ArtUrlConsumer. An empty URL makes the consumer call doAfter with no
 * art. Otherwise it starts a Fresco decode whose subscriber extracts cover colours and calls
 * doAfter with the bitmap. A failed decode also calls doAfter, with both values null.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.CoverUtils
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

fun loadArt(doAfter: (AbsAudio, Int, Int, Bitmap?, ColorUtils.CoverColors?) -> Unit) {
    val audio = WidgetUpdater.readLastAudio(App.pref)
    val index = App.pref.getInt("index_track", 0)
    val count = App.pref.getInt("last_tracks_count", 0)
    // Holder that ArtUrlConsumer fills with the running decode; loadArt passes no data source
    // callback and never reads the holder back.
    val dataSourceRef = Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>()
    dataSourceRef.element = null
    // index and count are passed twice, and doAfter receives the copies stored as position and
    // total.
    audio.getCoverUrl()
            .subscribe(ArtUrlConsumer(audio, index, count, dataSourceRef, null, doAfter, index, count))
}

private class ArtUrlConsumer internal constructor(private val audio: AbsAudio, private val index: Int, private val count: Int, private val dataSourceRef: Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>, private val dataSourceCallback: ((DataSource<CloseableReference<CloseableImage>>) -> Unit)?, private val doAfter: (AbsAudio, Int, Int, Bitmap?, ColorUtils.CoverColors?) -> Unit, private val position: Int, private val total: Int) : Consumer<String> {

    override fun accept(url: String) {
        // An empty or null-like URL skips Fresco entirely and reports no bitmap and no colours.
        if (TextUtils.isEmpty(url)) {
            doAfter(audio, position, total, null, null)
            return
        }
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
        // Decodes at the screen's square cover size rather than at the image's full resolution.
        request.resizeOptions = ResizeOptions.forSquareSize(CoverUtils.getScreenCoverSize())
        dataSourceRef.element = Fresco.getImagePipeline().fetchDecodedImage(request.build(), null)

        // Lets a caller see the data source before results arrive; loadArt passes null, so nothing
        // runs here for it.
        dataSourceCallback?.invoke(dataSourceRef.element!!)

        // Results are delivered on the AsyncTask thread pool, so colour extraction and doAfter
        // both run off the main thread.
        dataSourceRef.element!!.subscribe(ArtImageCallback(this, url), AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private class ArtImageCallback internal constructor(private val outer: ArtUrlConsumer, private val url: String) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            // colors stays null when the decoded bitmap is null.
            val colors = bitmap?.let { ColorUtils.extractCoverColors(it) }
            outer.doAfter(outer.audio, outer.position, outer.total, bitmap, colors)
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            outer.doAfter(outer.audio, outer.position, outer.total, null, null)
        }
    }
}
