/*
 * Derives the app-wide accent colour and colour filter from the current track's cover, and can
 * show that cover, blurred, behind the content. loadCover runs on start, on track change and on
 * image reload. It fetches the cover URL on the io scheduler and hands it to CoverUrlConsumer,
 * which takes one of three paths: load into the background view through a Fresco controller,
 * decode the bitmap only for its colour, or use the palette colour for the track index. Every path
 * ends by writing the shared AbsMainActivity.currentColor and colorFilter and calling
 * refreshCover, which pushes them to the listeners, the action bar and the system bar. The
 * background view, fallback images and blur radius exist only if initViews found the
 * cover-background theme attribute.
 */
package air.stellio.player.Activities

import air.stellio.player.AbsMainActivity
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.io
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.ResourcesHelper
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.functions.Consumer

abstract class CoverBackgroundActivity : AbsMainActivity() {
    /**
     * Stays null when the theme's pref_cover_bg is false, which sends CoverUrlConsumer down the
     * paths that need no view.
     */
    private var coverView: SimpleDraweeView? = null

    /**
     * Image resource ids picked by track position. They are assigned only together with coverView,
     * so getFallbackColor is reached only when this is set.
     */
    private var fallbackColors: IntArray? = null
    /**
     * Comes from the theme. A value of 0 means no blur postprocessor is added to the request.
     */
    var blurRadius: Int = 0
        private set

    /**
     * A set, so registering the same listener twice keeps a single entry. Each entry gets the
     * current filter in refreshCover.
     */
    private val visualListeners = hashSetOf<AbsMainActivity.ColorFilterListener>()

    override val layoutId: Int
        get() = R.layout.activity_secondary

    /**
     * Receives a decoded bitmap, used only for its colour, on the executor passed to subscribe in
     * CoverUrlConsumer.
     */
    private class CoverBitmapSubscriber(
            private val consumer: CoverUrlConsumer
    ) : com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
        private class RefreshCoverRunnable(
                private val subscriber: CoverBitmapSubscriber
        ) : Runnable {
            override fun run() {
                subscriber.consumer.activity.refreshCover()
            }
        }

        /**
         * Used after a failed decode: the palette colour for the consumer's index replaces the
         * cover colour.
         */
        private class FallbackCoverRunnable(
                private val subscriber: CoverBitmapSubscriber
        ) : Runnable {
            override fun run() {
                AbsMainActivity.currentColor = AbsMainActivity.getColorAt(subscriber.consumer.index)
                AbsMainActivity.colorFilter = AbsMainActivity.getTintColorFilter(
                        subscriber.consumer.index
                )
                subscriber.consumer.activity.refreshCover()
            }
        }

        /**
         * A null bitmap, or a theme that is no longer dark when the UI thread runs, falls back to
         * setCoverBitmap(null, index). That call sets the palette colour for the index.
         */
        override fun onNewResultImpl(bitmap: Bitmap?) {
            if (!consumer.activity.isDestroyed) {
                // The average colour is computed on the background thread. The colour fields and
                // views are updated on the UI thread.
                val averageColor = bitmap?.let { AbsMainActivity.getColorFromBitmap(it) }
                consumer.activity.runOnUiThread {
                    if (averageColor != null && AbsMainActivity.darkTheme) {
                        AbsMainActivity.currentColor = averageColor
                        AbsMainActivity.colorFilter = ColorUtils.createMultiplyFilter(averageColor)
                    } else {
                        consumer.activity.setCoverBitmap(null, consumer.index)
                    }
                    consumer.activity.refreshCover()
                }
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            if (!consumer.activity.isDestroyed) {
                consumer.activity.runOnUiThread(CoverBitmapSubscriber.FallbackCoverRunnable(this))
            }
        }
    }

    private class CoverControllerListener(
            private val consumer: CoverUrlConsumer
    ) : BaseControllerListener<ImageInfo>() {

        /**
         * Only static bitmaps are used for colour. Animated images, which are not CloseableBitmap,
         * leave the colours unchanged.
         */
        override fun onFinalImageSet(
                id: String?,
                imageInfo: ImageInfo?,
                animatable: Animatable?
        ) {
            if (imageInfo is com.facebook.imagepipeline.image.CloseableBitmap) {
                consumer.activity.runOnUiThread(
                        CoverControllerListener.ApplyBitmapRunnable(this, imageInfo)
                )
            }
        }

        private class ApplyBitmapRunnable(private val listener: CoverControllerListener,
                                          private val imageInfo: ImageInfo) : Runnable {
            override fun run() {
                val bitmap = (imageInfo as com.facebook.imagepipeline.image.CloseableBitmap).underlyingBitmap
                // Results are dropped for a track that is no longer current: a consumer made for
                // position 3 does nothing if playback has moved to 4. Recycled bitmaps are skipped
                // because reading their pixels would throw.
                if (!bitmap.isRecycled && listener.consumer.index == PlayingService.currentPosition) {
                    listener.consumer.activity.setCoverBitmapAndRefresh(
                            bitmap,
                            PlayingService.currentPosition
                    )
                }
            }
        }
    }

    /**
     * Chooses how to turn a cover URL into colours, depending on whether a background view exists
     * and whether the theme is dark. index is the position captured when loadCover started.
     */
    private class CoverUrlConsumer(val activity: CoverBackgroundActivity, val index: Int) : Consumer<String> {
        override fun accept(t: String?) {
            if (activity.coverView != null) {
                // A null or empty URL shows the fallback image for the current position and takes
                // the palette colours.
                if (TextUtils.isEmpty(t)) {
                    activity.coverView!!.setImageResource(
                            activity.getFallbackColor(PlayingService.currentPosition)
                    )
                    activity.setCoverBitmapAndRefresh(
                            null,
                            PlayingService.currentPosition
                    )
                    return
                }
                // The request is resized to a square of the view's smaller side: a 1080x1920 view
                // asks for 1080x1080.
                val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(t))
                        .setResizeOptions(
                                ResizeOptions.forSquareSize(Math.min(activity.coverView!!.width, activity.coverView!!.height))
                        )
                if (activity.blurRadius != 0) {
                    builder.setPostprocessor(object : com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor(activity.blurRadius) {
                        // A null key means Fresco does not cache the blurred result under a
                        // postprocessor key.
                        override fun getPostprocessorCacheKey(): com.facebook.cache.common.CacheKey? {
                            return null
                        }
                    })
                }
                // setOldController lets Fresco reuse the view's existing controller. The listener
                // extracts colours once the final image is set.
                val controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(builder.build())
                        .setOldController(activity.coverView!!.controller)
                        .setControllerListener(CoverControllerListener(this))
                        .build()
                activity.coverView!!.controller = controller
            } else if (AbsMainActivity.darkTheme) {
                if (TextUtils.isEmpty(t)) {
                    activity.setCoverBitmapAndRefresh(null, PlayingService.currentPosition)
                    return
                }
                // Dark theme without a background view: the image is only decoded so its average
                // colour can be taken.
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(Uri.parse(t)).build(), null)
                        .subscribe(CoverBitmapSubscriber(this), AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                // Light theme without a background view: the cover is ignored and the palette
                // colour for the index is used.
                AbsMainActivity.currentColor = AbsMainActivity.getColorAt(index)
                AbsMainActivity.colorFilter = AbsMainActivity.getTintColorFilter(index)
                activity.refreshCover()
            }
        }
    }

    /**
     * Only a dark theme with a non-null bitmap uses the bitmap's average colour. Every other case
     * uses the palette entry for the position.
     */
    private fun setCoverBitmap(bitmap: Bitmap?, position: Int) {
        if (AbsMainActivity.darkTheme) {
            if (bitmap != null) {
                val averageColor = AbsMainActivity.getColorFromBitmap(bitmap)
                AbsMainActivity.currentColor = averageColor
                AbsMainActivity.colorFilter = ColorUtils.createMultiplyFilter(
                        averageColor
                )
            } else {
                AbsMainActivity.currentColor = AbsMainActivity.getColorAt(position)
                AbsMainActivity.colorFilter = AbsMainActivity.getTintColorFilter(position)
            }
        } else {
            AbsMainActivity.currentColor = AbsMainActivity.getColorAt(position)
            AbsMainActivity.colorFilter = AbsMainActivity.getTintColorFilter(position)
        }
    }

    private fun setCoverBitmapAndRefresh(bitmap: Bitmap?, position: Int) {
        setCoverBitmap(bitmap, position)
        refreshCover()
    }

    /**
     * Order of updates: listeners get the filter first, then the action bar gets the colour if it
     * is coloured, then the system bar gets the colour darkened by a factor of 0.55.
     */
    private fun refreshCover() {
        for (it in visualListeners) {
            it.onColorFilterChanged(AbsMainActivity.colorFilter)
        }
        if (mActionBarColored) {
            setActionBarColor(AbsMainActivity.currentColor)
        }
        systemBarController?.setTintColor(ColorUtils.darkenColor(AbsMainActivity.currentColor, 0.55f))
    }

    /**
     * A negative position is clamped to 0 before the modulo. The !! calls throw if fallbackColors
     * was never set or the position is null.
     */
    private fun getFallbackColor(integer: Int?): Int =
            fallbackColors!![AbsMainActivity.modulo(integer!!.coerceAtLeast(0), fallbackColors!!.size)]

    @SuppressLint("CheckResult")
    fun loadCover() {
        // The position is read before the asynchronous fetch, so the consumer stays tied to the
        // track that was requested.
        val position = PlayingService.currentPosition
        val audio = PlayingService.currentAudio
        // With no current audio, the palette colours are applied and the background image is
        // cleared with resource 0.
        if (audio == null) {
            AbsMainActivity.currentColor = AbsMainActivity.getColorAt(position)
            AbsMainActivity.colorFilter = AbsMainActivity.getTintColorFilter(position)
            refreshCover()
            coverView?.setActualImageResource(0)
            return
        }
        // The subscription is disposed on ON_DESTROY. Any error in fetching the URL falls back to
        // palette colours for the captured position.
        audio.getCoverUrl().io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(CoverBackgroundActivity.CoverUrlConsumer(this, position), Consumer<Throwable> {
                    setCoverBitmapAndRefresh(null, position)
                })
    }

    /**
     * An open sliding menu is closed first. The activity is left only when the menu is already
     * closed.
     */
    override fun onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            toggleMenu()
        } else {
            super.onBackPressed()

            if (!ActivityTransitions.isDisabled()) {
                overridePendingTransition(R.anim.activity_end_enter, R.anim.activity_end_exit)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        loadCover()
    }

    override fun onTrackChanged() {
        super.onTrackChanged()
        // Updates are ignored while the activity is stopped, because onStart calls loadCover again
        // anyway.
        if (isActivityStarted()) {
            loadCover()
        }
    }

    override fun removeColorFilterListener(visualListener: AbsMainActivity.ColorFilterListener) {
        visualListeners.remove(visualListener)
    }

    override fun addColorFilterListener(visualListener: AbsMainActivity.ColorFilterListener) {
        visualListeners.add(visualListener)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        val coverBackground = ResourcesHelper.getBooleanFromAttr(R.attr.pref_cover_bg, this)
        if (coverBackground) {
            // The cover view goes in at index 0 of the content root's first child, so it is drawn
            // beneath that container's other children.
            val contentContainer = (findViewById<ViewGroup>(android.R.id.content))!!.getChildAt(0) as ViewGroup
            coverView = LayoutInflater.from(this).inflate(
                    R.layout.include_bg_image,
                    contentContainer,
                    false
            ) as SimpleDraweeView
            contentContainer.addView(coverView, 0)

            fallbackColors = ResourcesHelper.getResourceIdArrayFromAttr(R.attr.fallback_cover_background, this)
            blurRadius = ResourcesHelper.getIntegerFromAttr(R.attr.list_background_blur_radius, this)
        }

        // The default theme is applied when the status bar colour is set and something shows
        // behind the bar.
        if (statusBarColorSet && (coverBackground || isStatusBarTransparent)) {
            applyDefaultTheme()
        }
        // listOfNotNull drops any entry that comes back as null.
        systemBarController?.addContents(
                listOfNotNull(
                        SystemBarController.createContent(findViewById(R.id.actionBarShadow), false, true, true, true),
                        SystemBarController.createContent(findViewById(R.id.ptr_container), false, true, true, true)
                )
        )
    }

    /**
     * The image ids are ignored: any reload request refetches the cover, but only while the
     * activity is started.
     */
    override fun onReloadImage(imageIds: ArrayList<Int>?) {
        if (isActivityStarted()) {
            loadCover()
        }
    }
}
