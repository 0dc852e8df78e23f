package air.stellio.player.Activities

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.x.bitmap
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Fragments.PlaybackFragment
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.VolumeButtonHandler
import air.stellio.player.Helpers.VolumeController
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.io
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.artistOrUnknown
import air.stellio.player.Utils.isPlaceholder
import air.stellio.player.Utils.setDrawableAnimated
import air.stellio.player.Views.SeekableView

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.facebook.cache.common.CacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.absoluteValue

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LockScreenActivity : ThemedActivity(), View.OnClickListener, View.OnTouchListener {

    private var eventBusRegistered: Boolean = false
    private var userPresentReceiver: BroadcastReceiver? = null

    // Set on the first onStart
    private var started = false

    private var animationThread: Thread? = null
    private var timeView: TextView? = null
    private var minuteView: TextView? = null
    private var artistView: TextView? = null
    private var titleView: TextView? = null
    private var nextView: View? = null
    private var previousView: View? = null
    private var dateView: TextView? = null
    private var backgroundView: SimpleDraweeView? = null
    private var coverView: ImageView? = null
    private var shuffleView: ImageView? = null
    private var equalizerView: ImageView? = null
    private var loopView: ImageView? = null
    private var lockView: View? = null
    private var playView: ImageView? = null
    private var helpView: TextView? = null
    private var durationView: TextView? = null
    private var seekView: SeekableView? = null
    private var elapsedView: TextView? = null
    private var countView: TextView? = null
    private var pendingColor: Int? = null
    private var loopDrawable: Drawable? = null
    private val calendar = Calendar.getInstance()
    private val handler = Handler()
    /**
     * Kept as fields so removeCallbacks can cancel these exact instances.
     */
    val nextPressReset = Runnable { nextView!!.isPressed = false }
    val previousPressReset = Runnable { previousView!!.isPressed = false }
    /**
     * helpShown is cleared first, so onScroll will not run this task a second time.
     */
    private val helpHideTask = Runnable {
        helpShown = false
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = 250
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                helpView!!.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        helpView!!.startAnimation(animation)
    }

    // SlideGestureListener
    private var gestureDetector: GestureDetector? = null
    private var slideDistance = 0
    private var slideOffset = 0
    private var animating: Boolean = false
    private var touchInsideControls: Boolean = false

    // Image
    var imageDataSource: DataSource<CloseableReference<CloseableImage>>? = null
    private var backgroundImageRef: CloseableReference<CloseableImage>? = null
    private var coverBackgroundColors: IntArray? = null
    private var coverBackgroundIndex: Int = 0
    private var fallbackCoverAlpha = 1.0f
    private var fallbackCoverRes: Int = 0

    private var volumeButtonHandler: VolumeButtonHandler? = null

    private var volumeController: VolumeController? = null

    /**
     * Volume down plays the previous track and volume up plays the next one, instead of changing
     * the volume.
     */
    private val volumeCallbacks = object : VolumeButtonHandler.VolumeCallbacks {
        override fun onVolumeDown() {
            sendPreviousAction()
        }

        override fun onVolumeUp() {
            sendNextAction()
        }

        override fun onVolumeChanged(newValue: Int) {}
    }

    private lateinit var semiTranslateViews: MutableList<View>
    private lateinit var complTranslateViews: MutableList<View>
    private var clickableViews: ArrayList<View>? = null

    var blurRadius: Int = 0
        private set
    private var colorFilter: ColorFilter? = null
    private var shuffleLoopColored: Boolean = false
    private var playColored: Boolean = false
    private var seekTracking = false
    private var pendingSeekTask: Runnable? = null
    private var helpShown = false
    private var attachSemicolon = false

    private fun updateShuffleIcon(isShuffle: Boolean) {
        shuffleView?.let { PlaybackFragment.applyShuffleColor(it, isShuffle, shuffleLoopColored, colorFilter) }
    }

    private fun animateSlideBack() {
        // slideOffset is kept positive for an upward slide, while views are translated by its
        // negation.
        val animator = ValueAnimator.ofInt(-slideOffset, 0)
        // The farther the content slid, the longer the bounce back. For example, with
        // slideDistance 300 and offset 150: fract 0.5 gives 200 + 50, plus 100, for 350 ms. If
        // slideDistance is still 0, the duration is 450 + 100.
        val duration = computeDuration(slideDistance - slideOffset, slideDistance) + 100
        animator.duration = duration.toLong()
        animator.interpolator = BounceInterpolator()
        animator.addUpdateListener { animation ->
            val offsetValue = animation.animatedValue as Int
            slideOffset = -offsetValue
            applySlide(offsetValue)
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                animating = true
            }

            override fun onAnimationEnd(animation: Animator) {
                slideOffset = 0
                animating = false
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    private fun applySlide(offset: Int) {
        // The fully transparent views move at half the offset, for a parallax effect.
        val parallaxOffset = offset / 2
        for (view in complTranslateViews) {
            view.translationY = parallaxOffset.toFloat()
        }
        val alphaLimit = slideDistance * 7 / 10
        // Alpha stays 1 up to 70% of slideDistance, then falls linearly. For example, with
        // slideDistance 300 the limit is 210, and an offset of 255 gives 1 - 45/90 = 0.5. Alpha
        // reaches 0 exactly where onScroll finishes the activity.
        val alpha = if (slideOffset > alphaLimit) 1f - (slideOffset - alphaLimit).toFloat() / (slideDistance - alphaLimit) else 1f
        for (view in semiTranslateViews) {
            view.translationY = offset.toFloat()
            view.alpha = alpha
        }
    }

    /**
     * hide_notif closes the lock screen; otherwise only the play state is refreshed.
     */
    fun applyHideNotif(hideNotif: Boolean) {
        if (hideNotif)
            finish()
        else
            playView!!.isSelected = PlayingService.isPlaying
    }

    fun setPendingColor(pendingColor: Int?) {
        this.pendingColor = pendingColor
    }

    private fun showCount(currentSongIndex: Int, count: Int) {
        if (countView != null) {
            // The index is 0-based but shown 1-based: index 2 of 5 shows "3", then the R.string.of
            // word, then "5".
            countView!!.text = "${currentSongIndex + 1} ${getString(R.string.of)} $count"
        }
    }

    private fun refreshCount() {
        if (countView != null) {
            val songs = PlayingService.audios
            val count = songs.size()
            val currentSongIndex = PlayingService.currentPosition
            showCount(currentSongIndex, count)
        }
    }

    private fun createSeekCallbacks(): SeekableView.SeekableViewCallbacks {
        return object : SeekableView.SeekableViewCallbacks {
            override fun onStartTracking(seekableView: SeekableView) {
                // Cancels a pending clear from an earlier release, so that timer cannot end this
                // new drag early.
                if (pendingSeekTask != null)
                    handler.removeCallbacks(pendingSeekTask)
                seekTracking = true
            }

            override fun onStopTracking(seekableView: SeekableView) {
                if (seekTracking) {
                    PlayingService.seekTo(seekableView.getProgress())
                    if (pendingSeekTask == null) {
                        pendingSeekTask = Runnable { seekTracking = false }
                    } else {
                        handler.removeCallbacks(pendingSeekTask)
                    }
                    // Keeps seekTracking true for 700 ms after release. During that time
                    // updateSeekProgress skips its updates, so the bar does not snap back to the
                    // old position before the seek takes effect. Each new release restarts the 700
                    // ms.
                    handler.postDelayed(pendingSeekTask, 700L)
                }
            }

            override fun onProgressChanged(seekableView: SeekableView, progress: Int, fromUser: Boolean) {
                if (fromUser && elapsedView != null) {
                    // The inverse of the seek scale: duration * progress / 2000. For example,
                    // duration 120 at progress 500 shows 30 as the elapsed time while dragging.
                    val elapsed = MediaUtils.formatSeconds(PlayingService.player.duration * progress / 2000)
                    elapsedView!!.text = elapsed
                }
            }
        }
    }

    private fun createProgressTask(): Runnable {
        return object : Runnable {
            private var remaining: Long = 0

            override fun run() {
                while (!Thread.interrupted()) {
                    runOnUiThread(Runnable {
                        // remaining starts at 0, so the clock is drawn on the first tick. After
                        // that it counts down by progressDelay per tick. With 2500 and 300 ms, the
                        // clock refreshes about every 9th progress tick.
                        if (getRemaining() <= 0) {
                            setRemaining(clockDelay)
                            updateTime()
                        }
                        updateSeekProgress()
                    })
                    try {
                        Thread.sleep(progressDelay)
                    } catch (e: InterruptedException) {
                        break
                    }

                    // Decremented on the worker thread, while the check above runs on the UI
                    // thread.
                    remaining -= progressDelay
                }
            }

            fun getRemaining(): Long {
                return remaining
            }

            @Suppress("SameParameterValue")
            fun setRemaining(remaining: Long) {
                this.remaining = remaining
            }
        }
    }

    private fun createClockTask(): Runnable {
        return Runnable {
            while (!Thread.interrupted()) {
                runOnUiThread { updateTime() }
                try {
                    Thread.sleep(clockDelay)
                } catch (e: InterruptedException) {
                    break
                }

            }
        }
    }

    private fun initControls(savedInstanceState: Bundle?) {
        if (backgroundView != null) {
            backgroundView!!.scaleType = ImageView.ScaleType.CENTER_CROP
            backgroundView!!.isSaveEnabled = false
            backgroundView!!.isSaveFromParentEnabled
        }

        if (seekView != null) {
            // 2000 is the fixed scale that every position/progress conversion in this class
            // divides or multiplies by.
            seekView!!.setMaxProgress(2000)
            seekView!!.setSeekableViewCallbacks(createSeekCallbacks())
        }
        if (durationView != null)
            durationView!!.text = MediaUtils.formatSeconds(PlayingService.player.duration)
        if (nextView != null)
            nextView!!.setOnClickListener(this)
        if (previousView != null)
            previousView!!.setOnClickListener(this)
        if (playView != null) {
            playView!!.setOnClickListener(this)
            playView!!.isSelected = PlayingService.isPlaying
        }
        if (shuffleView != null)
            shuffleView!!.setOnClickListener(this)
        if (loopView != null)
            loopView!!.setOnClickListener(this)
        if (equalizerView != null)
            equalizerView!!.setOnClickListener(this)
        clickableViews = ArrayList()
        if (lockView != null) {
            lockView!!.isClickable = false
            clickableViews!!.add(lockView!!)
        }

        val lockView = findViewById<View?>(R.id.imageLock2)
        if (lockView != null) {
            lockView.isClickable = false
            clickableViews!!.add(lockView)
        }
        gestureDetector = GestureDetector(this, SlideGestureListener())
        gestureDetector!!.setIsLongpressEnabled(false)
        val root = findViewById<View>(R.id.root)
        root.setOnTouchListener(this)
        // The bottom padding is half the navigation bar height, with 50 as the fallback.
        root.setPadding(0, 0, 0, ResourcesHelper.getDimenPixelSizeOrDp("navigation_bar_height", 50) / 2)
        root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The slide threshold is one sixth of the root height (1800 px gives 300). It is
                // measured once; the listener removes itself. Until the first layout it is 0.
                slideDistance = root.height / 6
                root.removeOnLayoutChangeListener(this)
            }
        })
        volumeButtonHandler = VolumeButtonHandler(volumeCallbacks, this)
        val seekVolume = findViewById<View>(R.id.seekVolume) as SeekableView?
        if (seekVolume != null) {
            volumeController = VolumeController(this.window.decorView, this, seekVolume)
        }
        hideShadow()
        initTranslateViews()
        AbsMainActivity.setStyle(
                savedInstanceState == null && AbsMainActivity.currentColor == 0,
                this
        )
    }

    private fun sendPlayingAction(action: String) {
        startService(Intent(action).setClass(this, PlayingService::class.java))
    }

    private fun sendNextAction() {
        sendPlayingAction("air.stellio.player.action.next")
    }

    private fun sendPreviousAction() {
        sendPlayingAction("air.stellio.player.action.previous")
    }

    fun refreshLoop() {
        updateLoopIcon(PlayingService.loop)
    }

    private fun applyColors(color: Int?) {
        // The filter is built only if something uses it. With no colour, the theme tint for the
        // current index is used.
        if (shuffleLoopColored || seekView != null) {
            colorFilter = if (color == null)
                AbsMainActivity.getTintColorFilter(PlayingService.currentPosition)
            else
                ColorUtils.createMultiplyFilter(color)
            seekView?.setColorFilter(color ?: AbsMainActivity.getColorAt(PlayingService.currentPosition), colorFilter)
            if (shuffleLoopColored) {
                updateShuffleIcon(PlayingService.isShuffleEnabled)
                updateLoopIcon(PlayingService.loop)
            }
        }
        if (playColored && playView != null) {
            playView!!.background?.colorFilter = colorFilter
        }
    }

    private fun collectViews(attr: Int, result: MutableList<View>) {
        // The attribute must resolve to an id array. Ids missing from the layout are skipped.
        val viewsId = ResourcesHelper.getResourceIdArrayFromAttr(attr, this)!!
        for (viewId in viewsId) {
            val view = findViewById<View?>(viewId)
            if (view != null) {
                result.add(view)
            }
        }
    }

    /**
     * Takes ownership of image. The previous reference is released here, either by
     * setDrawableAnimated, which receives it, or by close().
     */
    private fun setBackgroundImage(image: CloseableReference<CloseableImage>?) {
        val oldImage = backgroundImageRef
        backgroundImageRef = image
        val newBitmap = image?.bitmap
        AppLogger.logDebug("setImageBackground image = $image, bitmap = $newBitmap")
        try {
            if (newBitmap == null) {
                val oldIndex = coverBackgroundIndex
                coverBackgroundIndex = if (coverBackgroundColors != null && coverBackgroundColors!!.isNotEmpty())
                    // Falls back to a colour resource chosen by the track index. For example, 5
                    // entries with index 7 pick entry 2. 0 means there are none.
                    coverBackgroundColors!![AbsMainActivity.modulo(PlayingService.currentPosition.coerceAtLeast(0), coverBackgroundColors!!.size)]
                else
                    0
                coverView?.alpha = fallbackCoverAlpha
                coverView?.setImageResource(fallbackCoverRes)
                // Redraws the background only when the fallback resource changes.
                if (oldIndex != coverBackgroundIndex) {
                    backgroundView!!.setDrawableAnimated(ResourcesHelper.getDrawableById(coverBackgroundIndex, this)!!, oldImage)
                } else
                    oldImage?.close()
                applyColors(null)
                return
            }
            // Reset so the next fallback always counts as a change.
            coverBackgroundIndex = 0
            val oldBitmap = oldImage?.bitmap
            // we have the same bitmap
            if (newBitmap === oldBitmap) {
                oldImage?.close()
                return
            }
            backgroundView!!.setDrawableAnimated(BitmapDrawable(resources, newBitmap), oldImage)
            if (coverView != null) {
                coverView!!.alpha = 1.0f
                coverView!!.setImageBitmap(newBitmap)
            }
            // pendingColor was set off the UI thread from the bitmap's average colour, before this
            // call was posted.
            applyColors(pendingColor)
        } catch (e: OutOfMemoryError) {
            e.reportOrPrint()
        }

    }

    @SuppressLint("CheckResult")
    private fun loadCoverImage(song: AbsAudio) {
        if (backgroundView == null)
            return
        // Cancels the earlier request, so its result cannot replace the newer cover.
        if (imageDataSource != null) {
            imageDataSource!!.close()
        }
        // The URL is resolved on an IO thread. The subscription ends at ON_DESTROY, so nothing
        // runs on a destroyed activity.
        song.getCoverUrl().io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    if (it.isPlaceholder()) {
                        AppLogger.logDebug("lockscreenImage: emptyCoverUrl")
                        setBackgroundImage(null)
                    } else {
                        val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(it))
                        // Decodes at a square of the view's smaller side.
                        builder.setResizeOptions(ResizeOptions.forSquareSize(Math.min(backgroundView!!.width, backgroundView!!.height)))
                        if (blurRadius != 0) {
                            builder.postprocessor = object : com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor(blurRadius) {
                                override fun getPostprocessorCacheKey(): CacheKey? {
                                    return null
                                }
                            }
                        }
                        imageDataSource = Fresco.getImagePipeline().fetchDecodedImage(builder.build(), null)
                        // Callbacks arrive on a pool thread, so all view work is posted to
                        // handler.
                        imageDataSource!!.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                AppLogger.logDebug("lockscreenImage: onFailureImpl")
                                handler.post { setBackgroundImage(null) }
                            }

                            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                // Only the final result is used, not intermediate ones.
                                if (dataSource.isFinished) {
                                    val ref = dataSource.result
                                    if (AbsMainActivity.darkTheme && (shuffleLoopColored || seekView != null)) {
                                        val bitmap: Bitmap? = ref?.bitmap
                                        if (bitmap != null)
                                            setPendingColor(AbsMainActivity.getColorFromBitmap(bitmap))
                                    }
                                    AppLogger.logDebug("lockscreenImage: onNewResultIml ref = $ref")
                                    handler.post { setBackgroundImage(ref) }
                                }
                            }
                        }, AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                }
    }

    private fun updateLoopIcon(loop: Loop) {
        if (loopView != null) {
            // With Loop.No and a themed drawable, that drawable is shown untinted.
            if (loopDrawable != null && loop == Loop.No) {
                loopView!!.setImageDrawable(loopDrawable)
                if (shuffleLoopColored)
                    loopView!!.colorFilter = null
            } else
                PlaybackFragment.applyLoopColor(loopView!!, loop, shuffleLoopColored, colorFilter)
        }
    }

    private fun refreshElapsed() {
        if (!seekTracking) {
            if (elapsedView != null)
                elapsedView!!.text = MediaUtils.formatSeconds(0)
            if (seekView != null)
                seekView!!.setProgress(0)
        } else if (seekView != null && elapsedView != null) {
            val elapsed = MediaUtils.formatSeconds(PlayingService.player.duration * seekView!!.getProgress() / 2000)
            elapsedView!!.text = elapsed
        }
        if (durationView != null)
            durationView!!.text = MediaUtils.formatSeconds(PlayingService.player.duration)
    }

    private fun startThread() {
        if (animationThread == null) {
            // Without a seek bar or elapsed text there is no progress to draw, so only the clock
            // is updated, every clockDelay.
            val task = if (seekView == null && elapsedView == null) createClockTask() else createProgressTask()
            animationThread = Thread(task)
            animationThread!!.start()
        }
    }

    private fun stopThread() {
        if (animationThread != null) {
            // The loop exits either through Thread.interrupted() or through the
            // InterruptedException thrown from sleep. Clearing the field lets the next onStart
            // create a fresh thread.
            animationThread!!.interrupt()
            animationThread = null
        }
    }

    fun updateTime() {
        calendar.timeInMillis = System.currentTimeMillis()
        val is24 = DateFormat.is24HourFormat(this)
        var hour = calendar.get(if (is24) Calendar.HOUR_OF_DAY else Calendar.HOUR)
        if (!is24 && hour == 0)
            hour = 12
        // Pads to two digits, so 9 becomes "09".
        var strHour = if (hour < 10) "0$hour" else hour.toString()
        val minute = calendar.get(Calendar.MINUTE)
        val strMinute = if (minute < 10) "0$minute" else minute.toString()
        if (minuteView == null) {
            // With attachSemicolon a colon separates hour and minute: as a suffix on the hour in a
            // single view, or as ": " before the minute in a separate view.
            if (attachSemicolon)
                strHour += ":"
            val result = strHour + strMinute
            timeView?.text = result
        } else {
            timeView?.text = strHour
            minuteView?.text = if (attachSemicolon) ": $strMinute" else strMinute
        }
    }

    private fun updateSeekProgress() {
        if (seekTracking)
            return
        val duration = PlayingService.player.duration
        val elapsedStr = PlayingService.player.position
        // Maps the play position onto the 0..2000 seek scale. For example, position 30 of duration
        // 120 gives 500. A zero duration shows 0 rather than dividing by zero.
        val value = if (duration == 0) 0 else elapsedStr * 2000 / duration
        seekView?.setProgress(value)
        elapsedView?.text = MediaUtils.formatSeconds(elapsedStr)
    }

    private fun refreshPlayback() {
        val songs = PlayingService.audios
        val index = PlayingService.currentPosition

        // An index outside the queue, including an empty queue, leaves the cover and texts
        // unchanged.
        if (songs.size() <= index) {
            showCount(0, 0)
        } else {
            val song = songs.getItem(index)
            loadCoverImage(song)
            if (artistView != null)
                artistView!!.text = song.artist.artistOrUnknown()
            if (titleView != null) {
                titleView!!.text = song.title
            }
            showCount(index, songs.size())
        }
        playView?.isSelected = PlayingService.isPlaying
    }

    private fun initTranslateViews() {
        semiTranslateViews = ArrayList()
        complTranslateViews = ArrayList()
        collectViews(R.attr.lockscreen_semitransparent_views, semiTranslateViews)
        collectViews(R.attr.lockscreen_completetransparent_views, complTranslateViews)
    }

    private fun isTouchOnControl(event: MotionEvent): Boolean {
        for (view in clickableViews!!) {
            if (isTouchInside(event, view))
                return true
        }
        return false
    }

    private fun findViews() {
        timeView = findViewById(R.id.textTime)
        minuteView = findViewById(R.id.textMinute)
        artistView = findViewById(R.id.textArtist)
        titleView = findViewById(R.id.textTitle)
        nextView = findViewById(R.id.imageNext)
        previousView = findViewById(R.id.imagePrevious)
        dateView = findViewById(R.id.textDate)
        backgroundView = findViewById(R.id.imageBackground)
        coverView = findViewById(R.id.imageCover)
        shuffleView = findViewById(R.id.imageShuffle)
        equalizerView = findViewById(R.id.imageEqualizer)
        loopView = findViewById(R.id.imageLoop)
        lockView = findViewById(R.id.imageLock)
        playView = findViewById(R.id.imagePlay)
        helpView = findViewById(R.id.textHelp)
        seekView = findViewById(R.id.seekTime)
        durationView = findViewById(R.id.textDuration)
        elapsedView = findViewById(R.id.textElapsed)
        countView = findViewById(R.id.textCount)
    }

    private fun findViewsByTag() {
        val decorView = window.decorView
        timeView = decorView.findViewWithTag("textTime")
        minuteView = decorView.findViewWithTag("textMinute")
        artistView = decorView.findViewWithTag("textArtist")
        titleView = decorView.findViewWithTag("toolbarTitle")
        nextView = decorView.findViewWithTag("imageNext")
        previousView = decorView.findViewWithTag("imagePrevious")
        dateView = decorView.findViewWithTag("textDate")
        backgroundView = decorView.findViewWithTag("imageBackground")
        shuffleView = decorView.findViewWithTag("imageShuffle")
        loopView = decorView.findViewWithTag("imageLoop")
        lockView = decorView.findViewWithTag("imageLock")
        playView = decorView.findViewWithTag("imagePlay")
        helpView = decorView.findViewWithTag("textHelp")
    }

    override fun onStart() {
        super.onStart()
        AppLogger.logDebug("onStartLockscreen called! startCalled = $started")
        // The first onStart after onCreate skips resetState.
        if (started) {
            this.resetState()
        } else {
            started = true
        }
        startThread()
        refreshPlayback()
        if (playView != null)
            playView!!.isSelected = PlayingService.isPlaying
        refreshShuffle()
        refreshLoop()
        // The date is formatted in the app's chosen language, not the system locale.
        dateView?.text = SimpleDateFormat("EEE, dd MMM yyyy", Locale(PrefFragment.getLanguage())).format(Date())
        volumeController?.updateProgress()
        refreshCount()
    }

    override fun onStop() {
        super.onStop()
        stopThread()
    }

    private fun resetState() {

    }

    override fun onPause() {
        super.onPause()
        // Events are received only while resumed. The flag keeps EventBus from registering this
        // object twice, which EventBus rejects.
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this)
            eventBusRegistered = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this)
            eventBusRegistered = true
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        val window = this.window
        // Window flags and system UI are set before super.onCreate and the content view. These let
        // the activity appear over the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setWindowAnimations(0)
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val grayIcons = ResourcesHelper.getBooleanFromAttr(R.attr.lockscreen_statusbar_grey_icons, this)
                    if (grayIcons)
                        ResourcesHelper.setStatusBarTheme(true, this)
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        super.onCreate(savedInstanceState)
        this.bindPlayingService()
        if (!ResourcesHelper.isLarge)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Without a content view the remaining setup, which needs the views, is skipped.
        if (!setContentViewSafely(ResourcesHelper.resolveAttrResourceId(R.attr.layout_lockscreen, this)))
            return
        coverBackgroundColors = ResourcesHelper.getResourceIdArrayFromAttr(R.attr.fallback_cover_background_lockscreen, this)
        shuffleLoopColored = ResourcesHelper.getBooleanFromAttr(R.attr.lockscreen_shuffle_loop_selected_colored, this)
        playColored = ResourcesHelper.getBooleanFromAttr(R.attr.lockscreen_play_colored, this)
        loopDrawable = ResourcesHelper.getDrawableFromAttr(R.attr.lockscreen_loop, this)
        blurRadius = ResourcesHelper.getIntegerFromAttr(R.attr.lockscreen_background_blur_radius, this)
        attachSemicolon = ResourcesHelper.getBooleanFromAttr(R.attr.lockscreen_time_attach_semicolon, this, true)
        fallbackCoverAlpha = ResourcesHelper.getFractionFromAttr(R.attr.lockscreen_fallback_cover_alpha, this)
        fallbackCoverRes = ResourcesHelper.resolveAttrResourceId(R.attr.fallback_cover_lockscreen, this)
        this.findViews()
        // If the layout lacks any required id, the views are looked up by tag instead.
        if (titleView == null || backgroundView == null || artistView == null ||
                nextView == null || previousView == null || playView == null || dateView == null) {
            findViewsByTag()
        }
        initControls(savedInstanceState)

        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // On a secure device, the screen closes once ACTION_USER_PRESENT reports the user has
        // unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && km.isDeviceSecure) {
            userPresentReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    finish()
                }
            }
            registerReceiver(userPresentReceiver, IntentFilter(Intent.ACTION_USER_PRESENT))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver exists only when it was registered above.
        if (userPresentReceiver != null)
            unregisterReceiver(userPresentReceiver)
        // Drops the pending press resets, the help hide task and the seek task.
        handler.removeCallbacksAndMessages(null)
        // Stops the service only when neither the main activity nor playback still needs it.
        if (!MainActivity.isRunning() && !PlayingService.isRunning())
            stopService(Intent(this, PlayingService::class.java))

        // Releases the image request and the held bitmap reference.
        imageDataSource?.close()
        backgroundImageRef?.close()
        backgroundImageRef = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed, so it cannot dismiss the lock screen. Volume keys go to
        // volumeButtonHandler first.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (!volumeButtonHandler!!.onKeyDown(keyCode, event) && !super.onKeyDown(keyCode, event))
                return false
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return volumeButtonHandler!!.onKeyReleased(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return volumeButtonHandler!!.onKeyPressed(keyCode, event) || super.onKeyLongPress(keyCode, event)
    }

    fun refreshVolume() {
        volumeController?.updateProgress()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imagePrevious -> sendPreviousAction()
            R.id.imageNext -> sendNextAction()
            R.id.imageLoop -> sendPlayingAction("air.stellio.player.action.loop")
            R.id.imageShuffle -> sendPlayingAction("air.stellio.player.action.shuffle")
            R.id.imagePlay -> sendPlayingAction("air.stellio.player.action.play")
            R.id.imageLock -> finish()
            R.id.imageEqualizer -> startActivity(Intent(this, EqualizerActivity::class.java))
        }
    }

    @Subscribe
    fun onReceiveMessage(msgEvent: MessageBundleBuilder) {
        when (msgEvent.message) {
            // meta changed
            "air.stellio.player.action.TrackChanged" -> refreshTrack()
            "air.stellio.player.action.play" -> applyHideNotif(msgEvent.bundle.getBoolean("hide_notif", false))
            "air.stellio.player.action.TrackBuffered" -> refreshElapsed()
            "android.media.VOLUME_CHANGED_ACTION" -> refreshVolume()
            "air.stellio.player.action.SHOW_CASE_FINISHED" -> {
                // When the showcase ends, the screen stays only if the lockscreen setting is on.
                if (!App.pref.getBoolean("lockscreen", false))
                    finish()
            }

            "air.stellio.player.action.shuffle" -> refreshShuffle()
            "air.stellio.player.action.loop" -> refreshLoop()
            "air.stellio.player.action.reload_image" -> refreshCover()
        }
    }

    fun refreshCover() {
        val songs = PlayingService.audios
        // Uses the cover index, which can differ from the current track index.
        val index = PlayingService.currentPosition
        if (songs.size() > index)
            loadCoverImage(songs.getItem(index))
        playView!!.isSelected = PlayingService.isPlaying
    }

    fun refreshShuffle() {
        updateShuffleIcon(PlayingService.isShuffleEnabled)
    }

    fun refreshTrack() {
        refreshPlayback()
    }

    private inner class SlideGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * 1.5 times the system paging slop and minimum fling velocity, so only deliberate swipes
         * change tracks.
         */
        private val touchSlop: Int = (ViewConfiguration.get(this@LockScreenActivity).scaledPagingTouchSlop * 1.5f).toInt()
        private val flingVelocity: Int = (ViewConfiguration.get(this@LockScreenActivity).scaledMinimumFlingVelocity * 1.5f).toInt()

        override fun onFling(e1: MotionEvent, e2: MotionEvent,
                             velocityX: Float, velocityY: Float): Boolean {
            val deltaY = e1.y - e2.y
            val deltaX = e1.x - e2.x
            val deltaXAbs = Math.abs(deltaX)
            val deltaYAbs = Math.abs(deltaY)
            val velocityXAbs = Math.abs(velocityX)
            val velocityYAbs = Math.abs(velocityY)

            // deltaX > 0 means the finger moved left, which goes to the next track. The horizontal
            // travel must exceed twice the vertical travel, so vertical slides are not mistaken
            // for flings.
            if (deltaX > touchSlop && velocityXAbs > flingVelocity && deltaX > 2 * deltaYAbs) {
                sendNextAction()
                // Reposting the reset runnable keeps the pressed highlight for 200 ms after the
                // latest fling.
                handler.removeCallbacks(nextPressReset)
                nextView!!.isPressed = true
                handler.postDelayed(nextPressReset, 200)
                return true
            } else if (deltaXAbs > touchSlop && velocityXAbs > flingVelocity && deltaXAbs > 2 * deltaYAbs) {
                sendPreviousAction()
                handler.removeCallbacks(previousPressReset)
                previousView!!.isPressed = true
                handler.postDelayed(previousPressReset, 200)
                return true
            }
            return false
        }

        /**
         * Returning true on down is required for GestureDetector to report scrolls and flings.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // animating blocks scrolling during a nudge or bounce. distanceY is the previous minus
            // the current position, so it is positive when the finger moves up.
            if (!animating && distanceY != 0f) {
                val was = slideOffset == 0
                slideOffset += distanceY.toInt()
                // slideOffset is clamped at 0, so only upward slides move the content.
                val positiveOffset = slideOffset <= 0
                if (positiveOffset) {
                    slideOffset = 0
                }
                // A downward drag from rest is not consumed.
                if (positiveOffset && was)
                    return false
                // Hides the help text as soon as the user starts sliding.
                if (helpShown) {
                    handler.removeCallbacks(helpHideTask)
                    helpHideTask.run()
                }
                applySlide(-slideOffset)
                // Sliding past the threshold closes the lock screen.
                if (slideOffset >= slideDistance) {
                    finish()
                }
                return true
            }
            return false
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector!!.onTouchEvent(event)
        when (event.actionMasked) {
            // A tap counts on a control only if it both starts and ends inside one.
            MotionEvent.ACTION_DOWN -> touchInsideControls = isTouchOnControl(event)
            MotionEvent.ACTION_UP -> {
                if (!animating && slideOffset != 0) {
                    animateSlideBack()
                } else if (touchInsideControls && !animating && isTouchOnControl(event)) {
                    if (helpView != null) {
                        helpShown = true
                        handler.removeCallbacks(helpHideTask)
                        helpView!!.visibility = View.VISIBLE
                        handler.postDelayed(helpHideTask, 3000)
                    }
                    // A tap on the lock controls nudges the content up by half the threshold and
                    // then bounces it back. This hints that sliding up unlocks. The help text
                    // stays for 3 s.
                    slideOffset = slideDistance / 2
                    val animator = ValueAnimator.ofInt(0, slideOffset)
                    // computeDuration(0, x) always returns 450, so the nudge takes 225 ms.
                    val duration = computeDuration(0, slideOffset) / 2
                    animator.duration = duration.toLong()
                    animator.addUpdateListener { animation ->
                        val offsetValue = animation.animatedValue as Int
                        slideOffset = offsetValue
                        applySlide(-offsetValue)
                    }
                    animator.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            animating = true
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // The nudge chains straight into the bounce back. animating stays true
                            // until that second animation ends.
                            animateSlideBack()
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    animator.start()
                }
            }
        }
        // Always consumes the event, so the root keeps receiving the rest of the gesture.
        return true
    }

    companion object Companion {
        val key = "showcase_lockscreen1"

        val clockDelay = 2500L
        val progressDelay = 300L

        /**
         * Top of the view's visible rectangle in global coordinates.
         */
        fun View.topOffset(): Int {
            val rect = Rect()
            getGlobalVisibleRect(rect)
            return rect.top
        }

        private fun isTouchInside(event: MotionEvent, view: View): Boolean {
            val x = event.x
            val y = event.y
            val left = view.left
            val top = view.topOffset()
            val right = left + view.measuredWidth
            val bottom = top + view.measuredHeight
            // Edges are exclusive. The horizontal bounds use the view's left, and the vertical
            // bounds use its global visible top.
            return x > left && x < right && y > top && y < bottom
        }

        /**
         * Returns 50..450 ms, shorter as distance approaches totalDistance. A zero distance or
         * total gives 450. A distance beyond the total makes fract negative, and absoluteValue
         * turns it positive again.
         */
        private fun computeDuration(distance: Int, totalDistance: Int): Int {
            return if (distance != 0 && totalDistance != 0) {
                val distanceAbs = distance.absoluteValue.toFloat()
                val totalAbs = totalDistance.absoluteValue.toFloat()
                val fract = 1f - distanceAbs / totalAbs

                val minDuration = 50

                (fract * 400f).absoluteValue.toInt() + minDuration
            } else 450
        }

    }
}
