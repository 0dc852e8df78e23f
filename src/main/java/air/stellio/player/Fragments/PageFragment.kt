/*
 * Shows the album cover for one page of the playback pager. onCreate reads the track and position
 * from the arguments. initView sizes the image and calls loadCover, which resolves the cover URL
 * on a scheduler and fetches a decoded bitmap through Fresco. It then posts either showCover or
 * handleLoadFailure onto the view, and both report the outcome to the activity's playbackFragment.
 * The displayed image reference is kept in imageReference and released on replacement or in
 * onDetach, while the pending fetch is closed in onDestroyView. EventBus registration in initView
 * is paired with unregistration in onDestroyView, and its messages re-run loadCover or
 * applyFixedSize.
 */
package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.x.BitmapHolder
import air.stellio.player.Datas.x.bitmap
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.Constants
import air.stellio.player.Helpers.component
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.IdentifierBuilder
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.isPlaceholder
import air.stellio.player.vk.api.model.VkAudio

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView

import androidx.lifecycle.Lifecycle

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PageFragment : BaseFragment() {
    private lateinit var imageAlbum: ImageView
    private lateinit var audio: AbsAudio
    /**
     * Fresco reference backing the bitmap currently on screen; showCover replaces it and onDetach
     * closes it.
     */
    private var imageReference: CloseableReference<CloseableImage>? = null
    /**
     * Most recent fetch started by loadCover; onDestroyView closes it if it is still open.
     */
    private var dataSource: DataSource<CloseableReference<CloseableImage>>? = null
    private var position: Int = 0
    private lateinit var identifier: String
    /**
     * Holds the imageHash of the last cover entry handled, so a repeated load of the same cover
     * can be skipped.
     */
    private var localCoverPath: String? = null
    private var coverUrl: String? = null
    /**
     * Set to true by handleLoadFailure and to false by showCover, so it is true only while the
     * no-cover image is in place.
     */
    private var isImageLoaded: Boolean = false

    override val layoutId: Int
        get() = ResourcesHelper.resolveAttrResourceId(R.attr.layout_playback_page, activity!!)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "track" key must match the one newInstance writes; a missing argument throws here.
        audio = arguments!!.getParcelable<AbsAudio>("track")!!
        position = arguments!!.getInt(positionKey)
        // Only the first identifier built for the track is kept, and it is stamped on every
        // BitmapHolder this page produces.
        identifier = IdentifierBuilder.buildIdentifiers(audio, true).first()
    }

    protected override fun initView(view: View, savedInstanceState: Bundle?) {
        imageAlbum = view.findViewById<ImageView>(R.id.imageAlbum)
        // Save is disabled so the view does not restore stale image state on its own.
        imageAlbum.isSaveEnabled = false

        // In portrait with the theme flag set, the top margin becomes the real status bar height
        // minus the default one. For example, 30 px against a default of 24 px gives 6 px.
        if (ResourcesHelper.getBooleanFromAttr(R.attr.page_additional_status_bar_height_portrait, context!!, false) &&
                this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewUtils.setMargins(imageAlbum, top = AbsMainActivity.getStatusBarHeight(this.resources) - AbsMainActivity.defaultStatusBarHeight)
        }

        // A view with a background stays hidden until showCover or handleLoadFailure makes it
        // visible.
        if (imageAlbum.background != null) {
            imageAlbum.visibility = View.INVISIBLE
        }
        applyFixedSize()

        loadCover()
        // Registered after the first load starts, and unregistered in onDestroyView.
        EventBus.getDefault().register(this)
    }

    @SuppressLint("CheckResult")
    private fun loadCover() {
        val windowWidth = ResourcesHelper.getWindowWidth(activity!!.windowManager)
        // For a VkAudio, refreshFromDb runs before the cover URL is requested, and its Boolean
        // result is discarded by flatMap. bindUntilEvent drops the subscription on ON_DESTROY, so
        // a late URL does not reach the view.
        Async.applyScheduler(Observable.fromCallable { audio is VkAudio && (audio as VkAudio).refreshFromDb() }
                .flatMap { audio.getCoverUrl() })
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe { coverUrl ->
                    this@PageFragment.coverUrl = coverUrl
                    val newCoverHash = component.getCoverByUrl(coverUrl)?.imageHash
                    // A reload that resolves to the same non-null hash does nothing. A null hash
                    // always goes on to load.
                    if (localCoverPath == newCoverHash && localCoverPath != null) {
                        return@subscribe
                    }
                    localCoverPath = newCoverHash
                    // A placeholder URL skips fetching and goes straight to the failure path.
                    // getUnknownCoverPath's result decides whether a download is requested.
                    if (coverUrl.isPlaceholder()) {
                        handleLoadFailure(PlayingService.getUnknownCoverPath(audio))
                    } else {
                        val imagePipeline = Fresco.getImagePipeline()
                        val uri = Uri.parse(coverUrl)
                        // For a non-local track that is not already in the memory cache, the
                        // no-cover image is shown while the fetch runs. The id is 0 when there is
                        // no main activity.
                        if (audio !is LocalAudio && !imagePipeline.isInBitmapMemoryCache(uri)) {
                            imageAlbum.setImageResource(mainActivity?.getNoCoverResId() ?: 0)
                        }

                        // Decodes at no more than a square of the window width. For example, a
                        // 1080 px wide window asks for about 1080x1080.
                        dataSource = imagePipeline.fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(uri)
                                .setResizeOptions(ResizeOptions.forSquareSize(windowWidth))
                                .build(), null)
                        // Callbacks run on the AsyncTask pool, so every view change is posted to
                        // imageAlbum's thread.
                        dataSource!!.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                if (dataSource.isFinished) {
                                    val reference = dataSource.result
                                    // A stale page will never display the result, so it closes the
                                    // reference here to keep the image from staying held.
                                    if (this@PageFragment.isStale) {
                                        if (reference != null) {
                                            reference.close()
                                        }
                                        return
                                    }

                                    if (reference == null) {
                                        imageAlbum.post { handleLoadFailure(PlayingService.getUnknownCoverPath(audio)) }
                                    } else {
                                        // In a dark theme the accent color comes from the bitmap
                                        // itself. Otherwise it comes from the page position.
                                        val result = BitmapHolder(reference,
                                                if (AbsMainActivity.darkTheme) AbsMainActivity.getColorFromBitmap(reference.bitmap) else AbsMainActivity.getColorAt(getPosition()),
                                                getIdentifier())
                                        imageAlbum.post { showCover(result) }
                                    }
                                }
                            }

                            // Failures are ignored once the page is stale, the same as successes.
                            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                if (!this@PageFragment.isStale) {
                                    imageAlbum.post {
                                        handleLoadFailure(PlayingService.getUnknownCoverPath(audio))
                                    }
                                }
                            }
                        }, AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                }
    }

    /**
     * Fades the view from fully transparent to opaque over animationDuration.
     */
    private fun fadeInAlbum() {
        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.duration = animationDuration.toLong()
        alphaAnimation.start()
        imageAlbum.startAnimation(alphaAnimation)
    }

    /**
     * A fixed size of 0 means none is set, so the layout size is left alone.
     */
    private fun applyFixedSize() {
        val mainActivity = mainActivity
        if (mainActivity?.playbackFragment != null) {
            val fixedSize = mainActivity.playbackFragment!!.getFixedAlbumSize()
            if (fixedSize != 0) {
                updateAlbumSize(fixedSize)
            }
        }
    }

    private fun updateAlbumSize(size: Int) {
        imageAlbum.layoutParams.height = size
        imageAlbum.layoutParams.width = size
        imageAlbum.requestLayout()
    }

    fun getIdentifier(): String {
        return identifier
    }

    fun getCoverUrl(): String? {
        return coverUrl
    }

    fun getPosition(): Int {
        return position
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Re-applied on a posted callback, after the activity is created, in case the playback
        // fragment's fixed size was not ready during initView.
        imageAlbum.postDelayed({ applyFixedSize() }, 1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Skips close when the fetch has already closed itself.
        if (dataSource != null) {
            if (!dataSource!!.isClosed) {
                dataSource!!.close()
            }
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        AppLogger.logDebug("onDetach in page fragment position = $position")
        // Releases the reference still on screen when the fragment detaches.
        if (imageReference != null) {
            imageReference!!.close()
        }
    }

    @Subscribe
    fun onMessageReceived(messageEvent: MessageBundleBuilder) {
        // Any other message string is ignored.
        when (messageEvent.message) {
            "air.stellio.player.action.reload_image" -> loadCover()
            "fixed_size_change" -> applyFixedSize()
        }
    }

    /**
     * Requires that animation is allowed (not suppressed, or not blocked), that the pager's
     * current position is this page, that the cover is shown, and that the pager is not scrolling.
     */
    private fun isPlayingThisPage(mainActivity: MainActivity): Boolean {
        return (!mainActivity.isAnimationSuppressed() || !mainActivity.isAnimationBlocked()) &&
                mainActivity.playbackFragment!!.getCurrentPosition() == position &&
                mainActivity.playbackFragment!!.isCoverShown() && !mainActivity.getPagerHelper().isScrolling()
    }

    private fun handleLoadFailure(needToDownloadCover: Boolean) {
        AppLogger.logDebug("onLoadingFailed needToDownload cover = $needToDownloadCover, id = $identifier")

        val mainActivity = mainActivity ?: return

        // Asks for the cover to be fetched again when the caller reports it must be downloaded.
        // The playback fragment is still told about the failure.
        if (needToDownloadCover) {
            reload(audio)
        }

        mainActivity.playbackFragment!!.onCoverLoadFailed(position)
        // If a failure was already handled and a drawable is present, the tint and image are left
        // as they are.
        if (imageAlbum.drawable != null && isImageLoaded) {
            imageAlbum.isActivated = true
            isImageLoaded = true
            return
        }
        // The same position-based tint filter is applied to the cover, the background or both, as
        // the playback fragment requests. With neither set, any earlier filters are cleared.
        if (mainActivity.playbackFragment!!.isTintCover() || mainActivity.playbackFragment!!.isTintBackground()) {
            val tintColorFilter = AbsMainActivity.getTintColorFilter(position)
            if (mainActivity.playbackFragment!!.isTintCover()) {
                imageAlbum.setColorFilter(tintColorFilter)
            }
            if (mainActivity.playbackFragment!!.isTintBackground()) {
                imageAlbum.background.setColorFilter(tintColorFilter)
            }
        } else {
            imageAlbum.clearColorFilter()
            if (imageAlbum.background != null) {
                imageAlbum.background.clearColorFilter()
            }
        }
        imageAlbum.setImageResource(this.mainActivity?.getNoCoverResId() ?: 0)
        if (imageAlbum.background != null) {
            imageAlbum.visibility = View.VISIBLE
        }

        // The fade runs only when this page is the one the user is looking at.
        if (isPlayingThisPage(mainActivity)) {
            fadeInAlbum()
        }
        // The activated state marks the no-cover look, and showCover turns it off.
        imageAlbum.isActivated = true
        isImageLoaded = true
    }

    private fun showCover(result: BitmapHolder) {
        // This fragment now owns the reference until onDetach or the next cover, or releases it
        // at once when there is no activity. The previous one is closed once the cross-fade from
        // its bitmap has ended.
        val oldReference = imageReference
        imageReference = result.getImageRef()
        oldReference?.takeIf { it !== imageReference }?.let { App.handler.postDelayed({ it.close() }, animationDuration.toLong()) }
        val localBitmap = result.getBitmap()
        val mainActivity = mainActivity
        if (mainActivity != null) {
            mainActivity.playbackFragment!!.onCoverLoaded(position, result)

            // The cover tint from a failure is removed so the real bitmap shows in its own colors.
            if (mainActivity.playbackFragment!!.isTintCover()) {
                imageAlbum.clearColorFilter()
            }
            if (mainActivity.playbackFragment!!.isColorBackground() && imageAlbum.background != null) {
                // Multiplies the background by the accent color chosen when the BitmapHolder was
                // built.
                imageAlbum.background.setColorFilter(ColorUtils.createMultiplyFilter(result.getIndex()))
            }

            if (isPlayingThisPage(mainActivity)) {
                // A RoundedImageView, or an empty view, gets no cross-fade. An empty view fades in
                // instead.
                if (imageAlbum !is RoundedImageView && imageAlbum.drawable != null) {
                    val td = TransitionDrawable(arrayOf(imageAlbum.drawable, BitmapDrawable(this.resources, localBitmap)))
                    td.isCrossFadeEnabled = true
                    imageAlbum.setImageDrawable(td)
                    td.startTransition(animationDuration)
                } else {
                    if (imageAlbum.drawable == null) {
                        fadeInAlbum()
                    }

                    imageAlbum.setImageBitmap(localBitmap)
                }
            } else {
                // Pages that are off screen get the bitmap at once, without animation.
                imageAlbum.setImageBitmap(localBitmap)
            }
        } else {
            imageReference?.close()
            imageReference = null
        }
        if (imageAlbum.background != null) {
            imageAlbum.visibility = View.VISIBLE
        }
        imageAlbum.isActivated = false
        isImageLoaded = false
    }

    companion object {
        /**
         * A single 550 ms value shared by the fade-in, the cross-fade and the delayed close of the
         * old reference.
         */
        private var animationDuration = 550

        private var positionKey = "pos"

        /**
         * The position and track are stored under the keys that onCreate reads back.
         */
        fun newInstance(audio: AbsAudio, position: Int): PageFragment {
            val fragment = PageFragment()
            val extras = Bundle()
            extras.putInt(positionKey, position)
            extras.putParcelable("track", audio)
            fragment.arguments = extras
            return fragment
        }
    }
}
