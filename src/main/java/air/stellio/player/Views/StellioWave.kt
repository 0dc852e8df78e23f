/*
 * Draws an audio track as a row of level bars coloured by played, buffered and unplayed position,
 * and seeks by tap or, in scroll mode, by dragging and flinging the bars under a fixed centre
 * point. Levels are sampled from a BASS channel on one shared background thread. LoadDataThread
 * posts them back to the UI thread, where they are kept only if that load is still pendingLoad,
 * and an appearance animation then grows the bars in. Playback code drives the view through
 * setMaxProgress, setProgress and setSecondaryProgress, and updateTrack, loadTrack and
 * onTrackChanged react to track switches. Progress and scroll offset stay in step as offset =
 * progress / max × mWidthViewport, and in scroll mode a CountDownTimer moves the offset between
 * progress updates.
 */
package air.stellio.player.Views

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Fragments.equalizer.EqualizerEffSecondFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.NamedThreadFactory
import air.stellio.player.Services.PlayingService
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.ResourcesHelper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle

import com.un4seen.bass.BASS

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.min

/**
 * Bar i starts at track x = i × (mBarWidth + mBarGap) and is drawn at screen x = mHalfWidthScreen
 * + x − mScrollOffset, so the track point at mScrollOffset always sits at half the window width.
 */
@Suppress("SpellCheckingInspection")
class StellioWave(context: Context, attrs: AttributeSet) : View(context, attrs), SeekableView,
        GestureDetector.OnGestureListener {
    /**
     * Receives start, change and stop of user seeking; set through setSeekableViewCallbacks.
     */
    private var callback: SeekableView.SeekableViewCallbacks? = null
    /**
     * Audio whose levels are currently shown; null while nothing is loaded, which updateTrack,
     * loadTrack and loadIfEmpty use as the "needs loading" signal.
     */
    private var audio: AbsAudio? = null

    /**
     * Colour of the played part, set through setColorFilter.
     */
    private var mColorFilter: Int = 0
    /**
     * Auto-scroll timer from startMoveOnDraw; null means no auto-scroll is running, which
     * setProgress checks before starting a new one.
     */
    private var timer: CountDownTimer? = null
    /**
     * Set by setProgress once positive progress arrives in scroll mode and cleared on touch down
     * and track change; auto-scroll only starts while it is true.
     */
    private var touchScrolled = false
    /**
     * Set when a track has been buffered; the appearance animator changes mAppearanceRatio only
     * while it is true.
     */
    private var mTrackBuffered = false
    private lateinit var detector: GestureDetectorCompat

    /**
     * Cleared on each ON_START lifecycle event so the next positive setProgress snaps the scroll
     * offset to the progress.
     */
    private var progressStarted = false
    /**
     * 50 ms timer restarted by onDown during a fling; when it finishes the fling is cancelled, so
     * touching the wave stops it.
     */
    private var scrollTimer: CountDownTimer? = null

    private var reloadPending = false
    private var firstLayout = true
    /**
     * Load most recently handed to the executor; a finished load applies its levels only if it is
     * still this instance, so clearing or replacing it discards older results.
     */
    private var pendingLoad: Runnable? = null
    /**
     * True when the appearance animator was last set up to grow the bars, false when set up to
     * shrink them.
     */
    var animAppearOrDissapear = false
    /**
     * Scale from level units to pixels, recomputed by updateScale so the tallest level fills the
     * content height.
     */
    private var mDecreasedRatio = 1f
    /**
     * Level given to every bar before real levels are loaded.
     */
    val DATA_EMPTY_VAL = 1f
    private var mTouchEnabled = true
    var waitingToLoadDataOnline = false

    /**
     * Cache id of the player's current channel, or 0 when there is no channel or none was stored.
     */
    val visChan: Int
        get() {
            val channel = PlayingService.player.currentChannel
            return channel?.cacheId ?: 0
        }

    /**
     * When run, loads levels without creating a channel and clears the waiting flag; cancelLoad
     * removes it from the view's message queue.
     */
    val loadDataOnlineRunnable = Runnable {
        loadData(false)
        waitingToLoadDataOnline = false
    }

    /**
     * Number of bars, computed in onMeasure from the width available and the bar pitch.
     */
    private var mLevelsCount = 300
    /**
     * Animated height factor between 0.05 and 1 that every bar height is multiplied by.
     */
    private var mAppearanceRatio = 1f

    /**
     * One level per bar, in track order.
     */
    private var mLevels = emptyArray<Float>()
    /**
     * Reference level that bars are scaled against; becomes the largest loaded level, so that bar
     * reaches full height.
     */
    private var mBaseLine = 1f
    private val mHalfWidthScreen = ResourcesHelper.getWindowWidth(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) / 2
    /**
     * Scroll mode lays the whole track across 1.5 window widths; e.g. a 1080 px window gives 1620
     * px, and mScrollOffset runs from 0 to this value.
     */
    private val mWidthViewport = (ResourcesHelper.getWindowWidth(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) * 1.5).toInt()
    private var mBrightnessCoeff = 1f
    private val mAppearanceAnimator = ValueAnimator()
    private val mScrollAnimator = ValueAnimator()
    private var mProgress = 0
    private var mSecondaryProgress = 0
    /**
     * Track position in pixels drawn at the centre; kept in step with mProgress by clampScroll and
     * setProgress.
     */
    private var mScrollOffset = mHalfWidthScreen.toFloat()
    /**
     * Offset committed when the last gesture or animation ended; drags are measured from it.
     */
    private var mScrollOffsetLast = mScrollOffset
    private var mLastTouchX = 0f
    private var mScrollMode: Boolean = false
    private var ratioUp = 0f
    private var ratioDown = 0f
    private var mBarGap = 0
    private var mBarWidth = 0
    private var mStyle = 0
    private var mMarginBetween = 0f
    private var mMaxProgress: Int = 0

    private var adjustBrightness = false
    private var mPrimaryColor = 0
    private var mSecondaryColor = 0
    var inTouchMode = false
    /**
     * Largest gap in pixels between the shown offset and the offset given by a new progress before
     * setProgress snaps to it.
     */
    val MAX_DIFF_PROGRESS = ResourcesHelper.dpToPx(10)
    private val mPrimaryPaint = Paint()
    private val mSecondaryPaint = Paint()

    /**
     * Two-slot buffer that BASS fills in getLevelsFromChannel; only the first slot is read.
     */
    private val mLevelsBuffer = FloatArray(2)
    /**
     * Tick period in milliseconds of the auto-scroll timer.
     */
    val ANIM_UPDATE_INTERVAL = 35L

    /**
     * Set by each auto-scroll tick and consumed by the next onDraw, which then advances the offset
     * by the time since moveOnDrawLastTime.
     */
    var moveOnDraw = false
    var moveOnDrawDuration = 0L
    var moveOnDrawLastTime = 0L
    var moveOnDrawWholePath = 0f

    /**
     * Reads the bar geometry, style, colours and brightness options from the StellioWave styleable
     * attributes; recycle in finally runs even if a read throws.
     */
    init {
        context.theme.obtainStyledAttributes(
                attrs,
                StyleableAttrs.StellioWave,
                0, 0).apply {
            try {
                mBarGap = getDimension(4, 3f).toInt()
                mMarginBetween = getDimension(10, 0f)
                mBarWidth = getDimension(3, 2f).toInt()
                mStyle = getInteger(8, 0)
                ratioUp = getFloat(1, 0f)
                ratioDown = getFloat(0, 0f)
                mPrimaryColor = getColor(5, Color.TRANSPARENT)
                mSecondaryColor = getColor(2, Color.TRANSPARENT)
                mBrightnessCoeff = getFloat(9, 1f)
                adjustBrightness = getBoolean(6, false)
                mScrollMode = getBoolean(7, false)
            } finally {
                recycle()
            }
        }

        // Starts with no levels and a baseline of 20 until onMeasure fills placeholders and a load
        // supplies real levels.
        mLevels = emptyArray()
        mBaseLine = 20f
        initAnimators()
        mAppearanceAnimator.interpolator = LinearInterpolator()
    }

    /**
     * Registers the observer that resets progressStarted on each ON_START; it is removed again on
     * detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (context as? FragmentActivity)?.lifecycle?.addObserver(lifecycleObserver)
    }

    /**
     * Clearing pendingLoad makes any load still running discard its result, and the timer and
     * fling are stopped so nothing invalidates a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        pendingLoad = null
        timer?.cancel()
        timer = null
        mScrollAnimator.cancel()
        (context as? FragmentActivity)?.lifecycle?.removeObserver(lifecycleObserver)
    }

    /**
     * Touching while a fling runs restarts the 50 ms scrollTimer, which cancels the fling when it
     * finishes; returning true lets the gesture detector go on to see fling events.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        if (mScrollAnimator.isRunning) {
            scrollTimer?.cancel()
            scrollTimer?.start()
        }
        return true
    }

    /**
     * Draws played bars in mColorFilter, splits the bar under the progress point, then colours
     * later bars as buffered or unplayed; bars outside the visible span are skipped.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val levels = mLevels

        // Auto-scroll step: the offset moves by wholePath × delta / duration; e.g. a 900 px path
        // over 180000 ms advancing 35 ms moves 0.175 px. It stops at either end of the viewport.
        if (moveOnDraw && mProgress != 0) {
            moveOnDraw = false
            val currentTime = System.currentTimeMillis()
            val delta = currentTime - moveOnDrawLastTime
            moveOnDrawLastTime = currentTime
            val deltaScroll = moveOnDrawWholePath / (moveOnDrawDuration.toFloat() / delta)
            setScrollOffset(mScrollOffset + deltaScroll, false)
            if (mScrollOffset <= 0) {
                mScrollOffset = 0f
                timer?.cancel()
                timer = null
            }
            if (mScrollOffset > mWidthViewport) {
                mScrollOffset = mWidthViewport.toFloat()
                timer?.cancel()
                timer = null
            }
            mScrollOffsetLast = mScrollOffset
        }
        val levelCount = levels.size
        // Progress mapped onto bars: e.g. progress 501 of 1000 over 300 bars gives 150.3, so bar
        // 150 is split at 30 % of its width.
        var progressFloat = (mProgress * levelCount).toFloat() / mMaxProgress
        val levelIndex = progressFloat.toInt()
        val levelPartProgress = progressFloat - levelIndex
        mPrimaryPaint.color = mColorFilter
        mSecondaryPaint.color = applyBrightness(mColorFilter)

        // Outside scroll mode the offset is pinned at half the window, so bar 0 starts at the left
        // edge.
        if (!mScrollMode) {
            mScrollOffset = mHalfWidthScreen.toFloat()
        }
        var startX = 0
        // Bars fully before the progress point are drawn whole in the played colour.
        for (levelIndex1 in 0 until levelIndex) {
            if (levelCount > levelIndex1)
                with(levels[levelIndex1]) {
                    // A bar is drawn only if its screen x lies between one bar pitch left of the
                    // view and the full window width.
                    if (startX + mHalfWidthScreen - mScrollOffset >= -(mBarWidth + mBarGap) &&
                            startX + mHalfWidthScreen - mScrollOffset <= mHalfWidthScreen * 2)
                        drawBar(canvas, this, startX, (mBarWidth))
                }
            startX += (mBarWidth + mBarGap)
        }
        // drawing current level
        if (levelIndex < 0 || levelIndex > levelCount - 1)
            return

        // Buffered position in bar units, computed the same way as progressFloat.
        val secondary = (mSecondaryProgress * levelCount).toFloat() / mMaxProgress
        // Played part of the split bar, mBarWidth × fraction wide.
        with(levels[levelIndex]) {
            if (startX + mHalfWidthScreen - mScrollOffset >= -(mBarWidth + mBarGap) &&
                    startX + mHalfWidthScreen - mScrollOffset <= mHalfWidthScreen * 2) {
                drawBar(canvas, this, startX, (mBarWidth * levelPartProgress).toInt())
            }
        }
        val curLeftMargin = startX + (mBarWidth * levelPartProgress).toInt()
        var colorIsSecondary: Boolean? = null

        // Switches both paints between the buffered colour and the unplayed colour;
        // colorIsSecondary remembers the current choice so the paints are set only when the kind
        // of bar changes.
        fun updateColors(curDrawingIndex: Int) {
            if (secondary > curDrawingIndex) {
                if (colorIsSecondary == true)
                    return
                else {
                    // Without a buffered colour, one is derived by darkening the played colour by
                    // 0.25 and blending it with the unplayed colour at 0.7.
                    if (mSecondaryColor != 0) {
                        mPrimaryPaint.color = mSecondaryColor
                        mSecondaryPaint.color = applyBrightness(mSecondaryColor)
                    } else {
                        mPrimaryPaint.color = ColorUtils.blendColors(ColorUtils.darkenColor(mColorFilter, 0.25f), mPrimaryColor, 0.7f)
                        mSecondaryPaint.color = ColorUtils.blendColors(ColorUtils.darkenColor(applyBrightness(mColorFilter), 0.25f), mPrimaryColor, 0.7f)
                    }
                    colorIsSecondary = true
                }
            } else {
                if (colorIsSecondary == false)
                    return
                else {
                    mPrimaryPaint.color = mPrimaryColor
                    mSecondaryPaint.color = applyBrightness(mPrimaryColor)
                    colorIsSecondary = false
                }
            }
        }
        if (curLeftMargin + mHalfWidthScreen - mScrollOffset >= -(mBarWidth + mBarGap) &&
                curLeftMargin + mHalfWidthScreen - mScrollOffset <= mHalfWidthScreen * 2) {
            updateColors(levelIndex)
            // Rest of the split bar, right after the played part, in buffered or unplayed colour.
            drawBar(canvas, levels[levelIndex], curLeftMargin, (mBarWidth - (mBarWidth * levelPartProgress).toInt()))
        }

        // Next bar starts after the whole split bar plus the gap, so bar spacing stays even.
        val startX1 = curLeftMargin + (mBarWidth - (levelPartProgress * mBarWidth).toInt()) + mBarGap

        startX = startX1
        // Bars after the progress point, coloured by whether they lie before the buffered
        // position.
        for (levelIndex1 in levelIndex + 1..levelCount - 1) {
            if (startX + mHalfWidthScreen - mScrollOffset >= -(mBarWidth + mBarGap) &&
                    startX + mHalfWidthScreen - mScrollOffset <= mHalfWidthScreen * 2) {
                updateColors(levelIndex1)
                drawBar(canvas, levels[levelIndex1], startX, mBarWidth)
            }
            startX += (mBarWidth + mBarGap)
        }
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent?) {
    }

    /**
     * In scroll mode, maps fling speed to a distance as a fraction of the viewport width and to a
     * duration, then animates the offset against the fling direction. A fling that arrives while
     * one runs only changes the interpolator and duration.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if (mScrollMode) {
            var speedMultiplier = 0f
            var animDurationSpeed = 500L
            if (mScrollAnimator.isRunning) {
                mScrollAnimator.interpolator = DecelerateInterpolator(3f)
            } else {
                mScrollAnimator.interpolator = DecelerateInterpolator(1.5f)
            }
            // Speed is velocity divided by the pixel size of one millimetre from
            // TypedValue.applyDimension.
            val actualSpeed = pxToDp(velocityX)
            var durationSpeed = 1100L
            // The first matching band wins, so a boundary value such as 100 uses the lower band.
            // Below 25, multiplier 0 and 500 ms give no movement.
            when (abs(actualSpeed).toInt()) {
                in 25..100 -> {
                    speedMultiplier = 0.01f
                    durationSpeed = 1000L
                }
                in 100..200 -> {
                    speedMultiplier = 0.05f
                    durationSpeed = 900L
                }
                in 200..300 -> {
                    speedMultiplier = 0.1f
                    durationSpeed = 1000L
                }
                in 300..400 -> {
                    speedMultiplier = 0.2f
                    durationSpeed = 1100L
                }
                in 400..500 -> {
                    speedMultiplier = 0.3f
                    durationSpeed = 1100L
                }
                in 500..600 -> {
                    speedMultiplier = 0.4f
                    durationSpeed = 1100L
                }
                in 600..700 -> {
                    speedMultiplier = 0.5f
                    durationSpeed = 1100L
                }
                in 700..800 -> {
                    speedMultiplier = 0.8f
                    durationSpeed = 1100L
                }
                in 800..900 -> {
                    speedMultiplier = 0.9f
                    durationSpeed = 1100L
                }
                in 900..10000 -> {
                    speedMultiplier = 1f
                    durationSpeed = 1300L
                }
                else -> durationSpeed = animDurationSpeed
            }
            // E.g. multiplier 0.1 on a 1620 px viewport gives 162 px; a negative velocity makes
            // the target offset 162 px larger.
            val actualScrollDistance = (speedMultiplier * Math.signum(actualSpeed) * mWidthViewport).toInt()
            mScrollAnimator.duration = durationSpeed

            if (!mScrollAnimator.isRunning) {
                animateScrollTo(this.mScrollOffset.toInt(), (this.mScrollOffset - actualScrollDistance).toInt())
            }
        }
        return false
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return true
    }

    /**
     * One-time setup on the first layout: scroll timer, gesture detector, appearance listener,
     * then an attempt to load the current track. onTouchEvent depends on the detector created
     * here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (firstLayout) {
            firstLayout = false
            scrollTimer = object : CountDownTimer(50, 50) {
                override fun onTick(millisUntilFinished: Long) {
                }

                // Stops the fling; reloadPending is only set here.
                override fun onFinish() {
                    mScrollAnimator.cancel()
                    reloadPending = true
                }
            }
            detector = GestureDetectorCompat(context, this)
            mAppearanceAnimator.addUpdateListener {
                if (mTrackBuffered) {
                    mAppearanceRatio = it.animatedValue as Float
                    invalidate()
                }
            }
            AppLogger.logDebug("wave: onLayoutFirstTime call")
            // Passing true lets updateTrack ask the service to reload when no visual channel
            // exists yet.
            updateTrack(true)
        }
    }

    /**
     * Bar count is the width divided by the bar pitch: e.g. 1080 px with width 2 and gap 3 gives
     * 216, or with a 1620 px viewport in scroll mode, 324.
     */
    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        mLevelsCount = if (mBarWidth == 0) 0
        else if (!mScrollMode)
            measuredWidth / (mBarWidth + mBarGap)
        else mWidthViewport / (mBarGap + mBarWidth)

        // Placeholders are created only while the array is empty, so later measures do not resize
        // loaded levels.
        if (mLevels.isEmpty())
            mLevels = Array(mLevelsCount) { DATA_EMPTY_VAL }

        updateScale()
    }

    /**
     * Feeds the gesture detector first, then handles dragging in scroll mode or direct seeking
     * otherwise; every event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isEnabled && mTouchEnabled) {
            detector.onTouchEvent(event)
            if (mScrollMode) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Touch down stops auto-scroll, keeps the parent from taking the gesture,
                        // records the start x and clears touchScrolled, so auto-scroll waits until
                        // setProgress sets it again.
                        inTouchMode = true
                        timer?.cancel()
                        timer = null
                        parent.requestDisallowInterceptTouchEvent(true)
                        mLastTouchX = event.rawX
                        touchScrolled = false
                        callback?.onStartTracking(this)
                        invalidate()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Dragging left moves forward: e.g. committed offset 400 with the finger
                        // moving from x 500 to 450 gives 450, then clampScroll derives the
                        // progress.
                        val temp = (mLastTouchX - event.rawX).toInt()
                        mScrollOffset = mScrollOffsetLast + temp
                        clampScroll()
                        callback?.onProgressChanged(this, mProgress, true)
                        invalidate()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        inTouchMode = false
                        // If a fling was started, its end listener commits the offset and reports
                        // stop instead.
                        if (!mScrollAnimator.isRunning) {
                            mScrollOffsetLast = mScrollOffset
                            parent.requestDisallowInterceptTouchEvent(false)
                            callback?.onStopTracking(this)
                        }
                    }
                }
            } else {
                // Maps touch x over the total bar width to progress: e.g. max 1000, 216 bars of
                // pitch 5 and x 540 give 500. Result is clamped to 0..max and to the buffered
                // position when that is non-zero.
                fun seekFromTouch() {
                    val clippedProgress = mMaxProgress * (event.x / ((mBarWidth + mBarGap) * mLevels.size))
                    mProgress = clippedProgress.toInt()
                    if (mProgress < 0)
                        mProgress = 0
                    if (mProgress > mMaxProgress) {
                        mProgress = mMaxProgress
                    }
                    if (mProgress >= mSecondaryProgress && mSecondaryProgress != 0) {
                        mProgress = mSecondaryProgress
                    }
                    callback?.onProgressChanged(this, mProgress, true)
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        inTouchMode = true
                        parent.requestDisallowInterceptTouchEvent(true)
                        callback?.onStartTracking(this)
                        seekFromTouch()
                        invalidate()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        seekFromTouch()
                        invalidate()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        mScrollOffsetLast = mScrollOffset
                        parent.requestDisallowInterceptTouchEvent(false)
                        callback?.onStopTracking(this)
                        inTouchMode = false
                    }
                }
            }
            true
        } else {
            // When touch is disabled, a finished gesture still counts as a click and every event is consumed.
            if (event.action == MotionEvent.ACTION_UP)
                performClick()
            true
        }
    }

    /**
     * Stores progress and snaps the offset to it on the first positive progress since ON_START, or
     * when they differ by more than MAX_DIFF_PROGRESS while no appearance animation runs; && binds
     * tighter than ||. Then starts or stops auto-scroll by playback state.
     */
    override fun setProgress(progress: Int) {
        mProgress = progress
        // Expected offset; e.g. progress 500 of 1000 on a 1620 px viewport gives 810.
        val tempShift = progress.toFloat() / mMaxProgress * mWidthViewport
        val needsToMove = !progressStarted && progress > 0 || Math.abs(mScrollOffset - tempShift) > MAX_DIFF_PROGRESS && !mAppearanceAnimator.isRunning
        var scrollCanceled = false
        if (needsToMove) {
            timer?.cancel()
            timer = null
            mScrollOffset = progress.toFloat() / mMaxProgress * mWidthViewport
            mScrollOffsetLast = mScrollOffset
            progressStarted = true
            invalidate()
            scrollCanceled = true
        }
        if (progress > 0 && mScrollMode) {
            touchScrolled = true
        }
        if (!PlayingService.isPlaying) {
            timer?.cancel()
            timer = null
        } else if (timer == null && touchScrolled && !mScrollAnimator.isRunning && !inTouchMode) {
            startMoveOnDraw()
        }

        if (!mScrollMode && !scrollCanceled)
            invalidate()
    }

    /**
     * Spreads the distance left to the viewport end over the time left in the track: length × 1000
     * × (1 − progress/max) / speed ms. E.g. 200 s at progress 250/1000 and speed 1 gives 150000
     * ms. Durations of 70 ms or less start nothing.
     */
    private fun startMoveOnDraw() {
        if (mWidthViewport > mScrollOffset) {
            val speed = EqualizerEffSecondFragment.getSpeed().toDouble()
            val audio = PlayingService.currentAudio
            val duration = ((audio?.length ?: 0).toDouble() * 1000.0 *
                    (1.0 - mProgress.toDouble() / mMaxProgress) / speed).toLong()
            moveOnDrawDuration = duration
            if (moveOnDrawDuration > ANIM_UPDATE_INTERVAL * 2) {
                moveOnDrawWholePath = (mWidthViewport - mScrollOffset)
                moveOnDrawLastTime = System.currentTimeMillis()
                timer?.cancel()
                timer = object : CountDownTimer(moveOnDrawDuration, ANIM_UPDATE_INTERVAL) {
                    override fun onTick(millisUntilFinished: Long) {
                        moveOnDraw = true
                        invalidate()
                    }

                    override fun onFinish() {
                        timer = null
                    }
                }

                timer?.start()
            }
        }
    }

    override fun setSecondaryProgress(secondaryProgress: Int) {
        mSecondaryProgress = secondaryProgress
        // In scroll mode during playback the redraw is left to the auto-scroll ticks.
        if (!mScrollMode || !PlayingService.isPlaying) {
            invalidate()
        }
    }

    override fun setMaxProgress(maxProgress: Int) {
        mMaxProgress = maxProgress
    }

    override fun setColorFilter(color: Int, colorFilter: ColorFilter?) {
        mColorFilter = color
    }

    override fun setTouchEnabled(enabled: Boolean) {
        mTouchEnabled = enabled
    }

    override fun setSeekableViewCallbacks(callbacks: SeekableView.SeekableViewCallbacks?) {
        callback = callbacks
    }

    /**
     * Has no effect on this view.
     */
    override fun setFaded(faded: Boolean) {}

    override fun getProgress(): Int {
        return mProgress
    }

    override fun getTouchEnabled(): Boolean {
        return mTouchEnabled
    }


    /**
     * Clamps the offset to 0..mWidthViewport and derives mProgress from it. Hitting the end during
     * a fling cancels it and reports full progress and stop. A non-zero buffered position caps
     * both progress and offset.
     */
    private fun clampScroll() {
        if (mScrollOffset <= 0)
            mScrollOffset = 0f
        if (mScrollOffset >= mWidthViewport) {
            mScrollOffset = mWidthViewport.toFloat()
            if (!inTouchMode) {
                if (mScrollAnimator.isRunning) {
                    mScrollAnimator.cancel()
                    mProgress = mMaxProgress
                    callback!!.onProgressChanged(this, mProgress, true)
                    callback!!.onStopTracking(this)
                }
            }
        }
        // E.g. offset 810 on a 1620 px viewport with max 1000 gives progress 500.
        mProgress = (mScrollOffset * mMaxProgress / mWidthViewport).toInt()
        if (mProgress >= mSecondaryProgress && mSecondaryProgress != 0) {
            mProgress = mSecondaryProgress
            mScrollOffset = mProgress.toFloat() / mMaxProgress * mWidthViewport
        }
    }

    /**
     * Each fling frame moves the offset (capped at buffered), clamps it and reports progress; at
     * the end the offset is committed and stop is reported unless a finger is down.
     */
    private fun initAnimators() {
        mScrollAnimator.addUpdateListener {
            setScrollOffset((it.animatedValue as Int).toFloat(), true)
            clampScroll()
            callback!!.onProgressChanged(this, mProgress, true)
            invalidate()
        }
        mScrollAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                mScrollOffsetLast = mScrollOffset
                if (!inTouchMode)
                    callback?.onStopTracking(this@StellioWave)
            }
        })
    }

    /**
     * Drops the previous load if it is still queued; one already running finishes, but its result
     * is ignored because pendingLoad then points at the new load.
     */
    private fun loadData(createChannel: Boolean = false) {
        cancelLoad()
        val queue = executor.queue
        pendingLoad?.let { queue.remove(it) }
        pendingLoad = LoadDataThread(createChannel)
        // LoadDataThread is used only as a Runnable here; its run executes on the executor's
        // thread.
        executor.execute(pendingLoad)
    }

    /**
     * Starts a load when the shown audio differs from the current one and that audio is remote or
     * cached, then places the offset at the player's current progress.
     */
    fun loadTrack(visWasCreated: Boolean = false) {
        AppLogger.logDebug("wave: onTrackBuffered")
        cancelLoad()
        mTrackBuffered = true
        if (audio != PlayingService.currentAudio) {
            audio = null
            val current = PlayingService.currentAudio
            val isInCache = current?.isInCache(false) == true
            if (current != null && (!current.isLocal || isInCache)) {
                loadData(visWasCreated)
            }
        }

        mProgress = (PlayingService.player.getProgress() * 2000).toInt()
        mScrollOffset = mWidthViewport * PlayingService.player.getProgress()
        invalidate()
    }

    /**
     * Level units spanned by the drawing for the style (up, down or both), so that mDecreasedRatio
     * maps mBaseLine onto the content height given by layoutParams.height minus padding.
     */
    fun updateScale() {
        val valueDown = when (mStyle) {
            0 -> (mBaseLine * ratioUp)
            1 -> (mBaseLine * ratioDown)
            2 -> (mBaseLine * (ratioDown + ratioUp))
            else -> 0f
        }
        mDecreasedRatio = ((layoutParams.height - paddingTop - paddingBottom) / valueDown)
    }

    /**
     * Fills every bar with value, restores baseline 20 and returns to the start of the track.
     */
    private fun resetLevels(value: Float) {
        mLevels.fill(value)
        mBaseLine = 20f

        mProgress = 0
        mScrollOffset = 0f
        mScrollOffsetLast = 0f
        updateScale()
        invalidate()
    }

    /**
     * Samples levelsReq levels evenly across the channel by setting its byte position and reading
     * the level over a window of at most one second.
     */
    fun getLevelsFromChannel(levelsReq: Int, channel: Int, audio: AbsAudio): Array<Float> {
        fun getLevel(time: Float): Float {
            BASS.BASS_ChannelGetLevelEx(channel, mLevelsBuffer, time, 5)
            return mLevelsBuffer.first()
        }

        fun setChanPosition(pos: Long) {
            BASS.BASS_ChannelSetPosition(channel, pos, 0)
        }

        val playCount = audio.playCount
        val rating = audio.rating
        val duration = audio.length
        // If playCount or rating is non-zero, the span is length seconds converted to bytes;
        // otherwise the channel's full byte length.
        val actualDuration = if (playCount != 0 || rating != 0) {
            BASS.BASS_ChannelSeconds2Bytes(channel, duration.toDouble())
        } else {
            BASS.BASS_ChannelGetLength(channel, BASS.BASS_POS_BYTE)
        }
        // E.g. 1,000,000 bytes over 300 levels gives a step of 1,000,000 / 301 = 3322 bytes.
        val channelShift = actualDuration / (levelsReq + 1)
        val channelShiftSeconds = min(1f, BASS.BASS_ChannelBytes2Seconds(channel, channelShift).toFloat())
        AppLogger.logDebug("wave: channelShiftBytes = $channelShift, shiftSeconds = $channelShiftSeconds, " +
                "levelsReq = $levelsReq")
        val data = FloatArray(levelsReq)
        // Sampling starts at playCount seconds when that is non-zero, else at byte 0.
        var channelTimePos = if (playCount == 0) 0L else BASS.BASS_ChannelSeconds2Bytes(channel, playCount.toDouble())
        setChanPosition(channelTimePos)
        data[0] = getLevel(channelShiftSeconds)
        for (i in 1 until levelsReq) {
            channelTimePos += channelShift
            setChanPosition(channelTimePos)
            data[i] = getLevel(channelShiftSeconds)
        }

        return data.toTypedArray()
    }

    /**
     * Loads with channel creation when no levels have been loaded yet.
     */
    fun loadIfEmpty() {
        if (audio == null) {
            mTrackBuffered = true
            loadData(true)
        }
    }

    /**
     * Clears only the online-load wait; queued or running executor loads are unaffected.
     */
    fun cancelLoad() {
        waitingToLoadDataOnline = false
        removeCallbacks(loadDataOnlineRunnable)
    }

    /**
     * Acts only when a current audio is prepared, remote or cached, and no load is pending. On
     * first layout with nothing shown it asks the service to reload when there is no visual
     * channel, or loads while playing; otherwise a track switch resets the view and loads.
     */
    fun updateTrack(visWasCreated: Boolean = false) {
        val audio = PlayingService.currentAudio
        if (audio != null && PlayingService.isPrepared && pendingLoad == null &&
                (!audio.isLocal || audio.isInCache(false))) {
            if (visWasCreated) {
                if (this.audio == null) {
                    if (visChan == 0) {
                        val intent = Intent(App.instance, PlayingService::class.java)
                        intent.action = "air.stellio.player.action.reload_track"
                        App.instance.startService(intent)
                    } else if (PlayingService.isPlaying) {
                        loadTrack(false)
                    }
                }
            } else if (audio != this.audio) {
                onTrackChanged()
                loadTrack(true)
            }
        }
    }

    /**
     * Resets scrolling and progress for a new track and, if the shown audio is stale, forgets it
     * and shrinks the bars over 200 ms unless they are already nearly gone or a shrink is already
     * running.
     */
    fun onTrackChanged() {
        AppLogger.logDebug("wave: onTrackChanged")
        cancelLoad()
        touchScrolled = false
        timer?.cancel()
        timer = null
        mScrollAnimator.cancel()
        pendingLoad = null
        mProgress = 0
        mScrollOffset = 0f
        mScrollOffsetLast = 0f
        invalidate()
        if (audio != PlayingService.currentAudio) {
            audio = null
            if (mAppearanceRatio > 0.1f && (!mAppearanceAnimator.isRunning || animAppearOrDissapear)) {
                startAppearAnimation(200, 0)
                mAppearanceAnimator.start()
            }
        }
    }

    /**
     * Shared by every instance: one worker thread with an unbounded queue, so loads run one at a
     * time in submission order.
     */
    companion object {
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), NamedThreadFactory(),
                ThreadPoolExecutor.AbortPolicy())
    }

    val lifecycleObserver by lazy {
        GenericLifecycleObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                progressStarted = false
            }
        }
    }

    /**
     * b == 1 sets up growth from 0.1 to 1, anything else a shrink from 1 to 0.05. cancel() fires
     * the previous one-shot end listener first, which then removes itself. After a shrink, levels
     * reset to 20 if no audio arrived meanwhile.
     */
    private fun startAppearAnimation(duration: Long, b: Int) {
        mAppearanceAnimator.cancel()
        animAppearOrDissapear = b == 1
        if (animAppearOrDissapear)
            mAppearanceAnimator.setFloatValues(0.1f, 1f)
        else
            mAppearanceAnimator.setFloatValues(1f, 0.05f)
        mAppearanceAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator?) {
                if (b == 0 && audio == null && mAppearanceRatio < 0.1f) {
                    resetLevels(20f)
                }
                mAppearanceAnimator.removeListener(this)
            }
        })
        mAppearanceAnimator.duration = duration
    }

    /**
     * Animates the offset in whole pixels; the update listener in initAnimators applies each
     * value.
     */
    private fun animateScrollTo(from: Int, to: Int) {
        mScrollAnimator.setIntValues(from, to)
        mScrollAnimator.start()
    }

    /**
     * Caps the offset at the buffered position when one is set, and stops the fling if capping
     * happened during animation.
     */
    fun setScrollOffset(newOffset: Float, needAnim: Boolean) {
        if (mSecondaryProgress != 0) {
            val progressFromPos = (newOffset * mMaxProgress / mWidthViewport).toInt()
            if (progressFromPos > mSecondaryProgress) {
                mScrollOffset =
                        (mSecondaryProgress * mWidthViewport / mMaxProgress).toFloat()
                if (needAnim)
                    mScrollAnimator.cancel()
            } else mScrollOffset = newOffset
        } else mScrollOffset = newOffset
    }

    /**
     * Style 0 draws bars rising to the baseline, style 1 bars hanging from the top padding, style
     * 2 both with mMarginBetween between them; heights scale by mDecreasedRatio and
     * mAppearanceRatio.
     */
    private fun drawBar(canvas: Canvas, level: Float, offsetX: Int, width: Int) {
        val extraX = (-mScrollOffset).toInt()
        when (mStyle) {
            0 -> canvas.drawRect(Rect(mHalfWidthScreen + offsetX + extraX,
                    (paddingTop + (mBaseLine - level * mAppearanceRatio)
                            * ratioUp * mDecreasedRatio).toInt(),
                    mHalfWidthScreen + offsetX + width + extraX,
                    paddingTop + (mBaseLine * ratioUp * mDecreasedRatio * mAppearanceRatio).toInt()),
                    mPrimaryPaint)
            1 -> canvas.drawRect(Rect(mHalfWidthScreen + offsetX + extraX, paddingTop,
                    mHalfWidthScreen + offsetX + width + extraX,
                    (paddingTop + level * ratioDown * mDecreasedRatio * mAppearanceRatio).toInt()),
                    mSecondaryPaint)
            2 -> {
                canvas.drawRect(Rect(mHalfWidthScreen + offsetX + extraX,
                        (paddingTop + ((mBaseLine - mAppearanceRatio * level)) * ratioUp * mDecreasedRatio).toInt(),
                        mHalfWidthScreen + offsetX + width + extraX,
                        (paddingTop + mBaseLine * ratioUp * mDecreasedRatio).toInt()), mPrimaryPaint)
                canvas.drawRect(Rect(mHalfWidthScreen + offsetX + extraX,
                        (paddingTop + mBaseLine *
                                ratioUp * mDecreasedRatio + mMarginBetween).toInt(),
                        mHalfWidthScreen + offsetX + width + extraX,
                        (paddingTop + mMarginBetween +
                                (mBaseLine * ratioUp + level * ratioDown * mAppearanceRatio)
                                * mDecreasedRatio).toInt()), mSecondaryPaint)
            }
        }
    }

    private fun pxToDp(px: Float): Float {
        val resources = context.resources
        return px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, resources.displayMetrics)
    }

    /**
     * When enabled, multiplies each colour channel by mBrightnessCoeff and caps at 255, keeping
     * alpha; e.g. 1.2 turns 200 into 240 and 230 into 255.
     */
    fun applyBrightness(color: Int): Int {
        var newColor = color
        if (adjustBrightness) {
            val a = Color.alpha(newColor)
            val r = Color.red(newColor)
            val g = Color.green(newColor)
            val b = Color.blue(newColor)

            newColor = Color.argb(a,
                    Math.min(Math.round(r * mBrightnessCoeff), 255),
                    Math.min(Math.round(g * mBrightnessCoeff), 255),
                    Math.min(Math.round(b * mBrightnessCoeff), 255))
        }
        return newColor
    }

    /**
     * Background level load: finds or, when asked, creates a visual channel, samples levels, then
     * posts them to the UI thread.
     */
    inner class LoadDataThread(private val createChannel: Boolean) : Thread() {

        private fun clearPendingLoad() {
            // this is the load inside the posted lambda, so pendingLoad is cleared only if no
            // newer load replaced it.
            post { if (pendingLoad === this) pendingLoad = null }
        }

        override fun run() {
            val visChannel = PlayingService.player.currentChannel
            val audio = PlayingService.currentAudio
            var visChan = visChannel?.cacheId ?: 0
            // A channel is created only when one exists with no cache id and createChannel is
            // true; otherwise any existing cache id is used.
            if (visChannel == null || visChan != 0 || !createChannel) {
                if (visChannel == null) {
                    AppLogger.logDebug("wave: empty chan")
                    clearPendingLoad()
                    return
                }
            } else {
                if (audio != null && (!audio.isLocal || audio.isInCache(false))) {
                    // Blocks the worker thread until the URL for the current position is
                    // available.
                    val url = (PlayingService.audios.getUrlData(PlayingService.currentPosition, true)
                            .observable.blockingFirst()).url
                    if (url.isEmpty()) {
                        AppLogger.logDebug("wave: empty url on when create vis chan")
                        clearPendingLoad()
                        return
                    }
                    visChan = PlayingService.player.createUrlStream(url)
                    if (visChan == 0) {
                        AppLogger.logDebug("wave: error to create visChan")
                        clearPendingLoad()
                        return
                    }
                    visChannel.cacheId = visChan
                }
            }
            // Nothing to sample without an audio, bars or a channel id.
            if (audio == null || mLevelsCount == 0 || visChan == 0) {
                clearPendingLoad()
                return
            }
            val listVal = getLevelsFromChannel(mLevelsCount, visChan, audio)
            AppLogger.logDebug("wave: onLoaded, start = ${pendingLoad === this}, rationUp = $ratioUp, " +
                    "baseLine = ${listVal.max()}, decreasedRation = $mDecreasedRatio, appearanceRatio = $mAppearanceRatio")
            // Applied on the UI thread only if still current; the largest level becomes the
            // baseline and the bars grow in over 300 ms.
            post {
                if (pendingLoad === this) {
                    pendingLoad = null
                    mLevels = listVal
                    mBaseLine = listVal.max()!!
                    updateScale()
                    startAppearAnimation(300, 1)
                    mAppearanceAnimator.start()
                    this@StellioWave.audio = audio
                }
            }
        }
    }
}
