/*
 * A ViewGroup that shows its visible TextView children as one line of text and scrolls it sideways
 * when that line is wider than the view. Children are never laid out or drawn themselves. Their
 * text is measured, then drawn twice, with a gap, into a recorded Picture. onDraw clips that
 * picture to the content size and shifts it by the Marquee offset. The Marquee moves the offset
 * through Choreographer frame callbacks and goes from idle to prepared to running. onMeasure and
 * onWindowFocusChanged decide whether scrolling applies. Text changes rebuild the measurements and
 * the picture.
 */
package air.stellio.player.Views

import air.stellio.player.StyleableAttrs
import android.content.Context
import android.graphics.Canvas
import android.graphics.Picture
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.ref.WeakReference

class MarqueeTextView : ViewGroup {
    /**
     * Blank space between the two copies of the text in the picture. measureContent sets it to a
     * third of contentWidth.
     */
    private var gap: Float = 0.toFloat()
    private lateinit var mMarquee: Marquee
    /**
     * Recorded in onAttachedToWindow and after every text change; onDraw needs it to exist
     * already.
     */
    private lateinit var mPicture: Picture
    /**
     * Set by onMeasure and onWindowFocusChanged when the content is wider than the view. onDraw
     * acts on the marquee state only while this is true.
     */
    private var scrolling: Boolean = false

    /**
     * Default delay in milliseconds between finishing one pass and restarting, used when the XML
     * attribute is missing.
     */
    private val duration = 1200
    /**
     * Default scroll speed in dp per second; Marquee multiplies it by screen density.
     */
    private val speed = 30

    /**
     * One watcher is shared by every watched child.
     */
    private val textWatcher = MarqueeTextWatcher()

    private var contentWidth: Float = 0.toFloat()
    private var contentHeight: Float = 0.toFloat()
    /**
     * Largest ascent seen, used together with contentHeight to place the text baseline.
     */
    private var contentAscent: Float = 0.toFloat()

    /**
     * Only this class's LayoutParams count as valid; bindChildLayoutParams relies on that when it
     * casts.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        initAttributes(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, i: Int) : super(context, attributeSet, i) {
        initAttributes(context, attributeSet)
    }

    /**
     * Every path assigns mMarquee, from attribute 0 (speed) and attribute 1 (delay) or from the
     * field defaults. The software layer below API 23 makes drawPicture run on a software canvas.
     */
    private fun initAttributes(context: Context, attributeSet: AttributeSet?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // ViewGroups skip onDraw by default, and the picture is drawn only there.
        setWillNotDraw(false)
        attributeSet?.let {
            var a = context.obtainStyledAttributes(it, StyleableAttrs.MarqueeTextView)
            try {
                val speed = a.getInteger(0, speed)
                val duration = a.getInteger(1, duration)
                mMarquee = Marquee(this, speed, duration.toLong())
            } finally {
                a.recycle()
            }
        }
        if (attributeSet == null) {
            mMarquee = Marquee(this, speed, duration.toLong())
        }
    }

    /**
     * Left empty so children never draw themselves; their text appears only through the picture.
     */
    override fun dispatchDraw(canvas: Canvas) {}

    /**
     * Applies each child's anchor rule first, because measureContent and drawTextItems skip
     * children that aren't VISIBLE.
     */
    private fun bindChildLayoutParams() {
        val childCount = this.childCount
        for (i in 0..childCount - 1) {
            val child = this.getChildAt(i)
            val layoutParams = getChildAt(i).layoutParams as LayoutParams
            layoutParams.applyVisibility(this, child)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Start listening to text changes
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<TextView>()
                .filter { it.visibility == View.VISIBLE }
                .forEach { it.addTextChangedListener(textWatcher) }

        // Order matters: visibility first, then sizes and gap, then the picture, which needs all
        // three. Only children visible at attach time get the watcher.
        bindChildLayoutParams()
        measureContent()
        recordPicture()
    }

    /**
     * The canvas is two copies wide plus the gap. For example, contentWidth 300 gives gap 100, a
     * 700-wide picture and a second copy at x=400. After a shift of 400, the second copy sits
     * where the first began, so resetting the offset to 0 looks seamless.
     */
    private fun recordPicture() {
        mPicture = Picture()
        val canvas = mPicture.beginRecording(contentWidth.toInt() * 2 + gap.toInt(), contentHeight.toInt())
        drawTextItems(canvas, 0f)
        drawTextItems(canvas, contentWidth + gap)
        mPicture.endRecording()
    }

    override fun onDraw(canvas: Canvas) {
        // Clips to the content size, not to the measured size.
        canvas.clipRect(0f, 0f, contentWidth, contentHeight)

        // A prepared marquee starts (posting its restart callback), a running one shifts the
        // picture left by its offset, and an idle one clears scrolling.
        if (scrolling) {
            when {
                mMarquee.isPrepared -> startScrolling()
                mMarquee.isRunning -> canvas.translate(-mMarquee.offset, 0f)
                mMarquee.isIdle -> stopScrolling()
            }
        }
        canvas.drawPicture(mPicture)
    }

    inner class MarqueeTextWatcher : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

        /**
         * Stops a running marquee, repeats the attach sequence, and requests layout so onMeasure
         * checks again whether the new text overflows.
         */
        override fun afterTextChanged(editable: Editable?) {
            if (!mMarquee.isIdle) {
                mMarquee.stop()
            }
            bindChildLayoutParams()
            measureContent()
            recordPicture()
            requestLayout()
        }
    }

    /**
     * Empty, because children are never positioned.
     */
    override fun onLayout(z: Boolean, i: Int, i2: Int, i3: Int, i4: Int) {}

    /**
     * The local flag is 1 when the resolved width is smaller than the content. For example,
     * AT_MOST 200 with content 300 gives width 200, prepares the marquee and sets scrolling.
     */
    override fun onMeasure(i: Int, i2: Int) {
        val measuredWidth: Int
        val resolveMeasureSpec = this.resolveMeasureSpec(contentWidth.toInt(), i)
        if (resolveMeasureSpec < contentWidth) {
            prepareMarquee()
            measuredWidth = 1
        } else {
            measuredWidth = 0
        }
        this.scrolling = measuredWidth != 0
        this.setMeasuredDimension(resolveMeasureSpec, this.resolveMeasureSpec(contentHeight.toInt(), i2))
    }

    /**
     * EXACTLY returns the spec size, AT_MOST returns the smaller of size and spec size, and
     * UNSPECIFIED returns the content size. For example, AT_MOST 500 with size 300 gives 300.
     */
    private fun resolveMeasureSpec(size: Int, measureSpec: Int): Int {
        val mode = View.MeasureSpec.getMode(measureSpec)
        val extractedMeasureSize = View.MeasureSpec.getSize(measureSpec)
        return when (mode) {
            View.MeasureSpec.EXACTLY -> {
                extractedMeasureSize
            }
            View.MeasureSpec.AT_MOST -> {
                Math.min(size, extractedMeasureSize)
            }
            else -> {
                size
            }
        }
    }

    /**
     * Gaining focus prepares the marquee and starts it if the content is wider than the measured
     * width; start only acts on a prepared marquee. Losing focus stops it and clears scrolling.
     */
    override fun onWindowFocusChanged(z: Boolean) {
        super.onWindowFocusChanged(z)
        if (z) {
            prepareMarquee()
            scrolling = measuredWidth < contentWidth
            startScrolling()
        } else {
            stopScrolling()
        }
    }

    private fun startScrolling() {
        // Runs three passes, each scrolling gap + contentWidth, which is where the second copy
        // lines up with the start.
        mMarquee.start(3, gap + contentWidth)
    }

    private fun stopScrolling() {
        mMarquee.stop()
        scrolling = false
    }

    private fun prepareMarquee() {
        mMarquee.prepare()
    }

    override fun generateDefaultLayoutParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attributeSet: AttributeSet) = LayoutParams(this.context, attributeSet)

    /**
     * Sums the text width plus horizontal padding of each visible TextView. Height and ascent
     * aren't reset, so they only ever grow. For example, widths 180 and 120 give contentWidth 300
     * and gap 100.
     */
    private fun measureContent() {
        contentWidth = 0f
        val childCount = this.childCount
        for (i in 0 until childCount) {
            val child = this.getChildAt(i)
            if (child is TextView) {
                val textView = child as TextView
                if (child.getVisibility() == View.VISIBLE) {
                    val paint = child.getPaint()
                    val fontMetrics = paint.fontMetrics
                    contentWidth += paint.measureText(textView.text.toString()) + textView.paddingLeft.toFloat() + textView.paddingRight.toFloat()
                    contentHeight = Math.max(contentHeight, fontMetrics.bottom - fontMetrics.top)
                    contentAscent = Math.max(contentAscent, -fontMetrics.ascent)
                }
            }
        }
        gap = contentWidth / 3f
    }

    /**
     * Draws each visible TextView's text left to right from offset, in its current color (set on
     * the child's own paint). The baseline is contentHeight/2 + contentAscent/2; height 40 and
     * ascent 30 give 35.
     */
    private fun drawTextItems(canvas: Canvas, offset: Float): Float {
        var runningOffset: Float = offset
        val childCount = this.childCount
        for (i in 0 until childCount) {
            val child = this.getChildAt(i)
            if (child is TextView) {
                val textView = child as TextView
                if (child.getVisibility() == View.VISIBLE) {
                    val paint = child.getPaint()
                    paint.color = child.getCurrentTextColor()
                    val text = textView.text.toString()
                    canvas.drawText(text, runningOffset + child.paddingLeft.toFloat(), contentHeight / 2f + contentAscent / 2f, paint)
                    runningOffset += paint.measureText(text) + child.paddingLeft.toFloat() + child.paddingRight.toFloat()
                }
            }
        }
        return runningOffset
    }


    /**
     * Holds the view weakly, so pending callbacks return without effect once the view has been
     * collected.
     */
    class Marquee(view: MarqueeTextView, i: Int, private val frameDuration: Long) {

        private val nanosPerSecond = 1000000000f
        private val STATE_IDLE: Byte = 0
        private val STATE_RUNNING: Byte = 1
        private val STATE_PREPARED: Byte = 2
        private var state: Byte = STATE_IDLE
        /**
         * Scroll speed in pixels per second. For example, 30 at density 2 gives 60.
         */
        private val stepSize: Float = i * view.resources.displayMetrics.density
        var offset: Float = 0.toFloat()
            private set
        private var maxOffset: Float = 0.toFloat()
        /**
         * Assigned in prepare(); stop() and start() only reach it after the state checks show
         * prepare() has run.
         */
        private lateinit var mChoreographer: Choreographer
        /**
         * Zero marks the first frame of a pass, which then adds no movement.
         */
        private var lastFrameTime: Long = 0
        private var repeatCount: Int = 0
        private val viewRef: WeakReference<MarqueeTextView>
        private val mStepCallback by lazy {
            Choreographer.FrameCallback { frameTimeNanos ->
                step(frameTimeNanos)
            }
        }
        /**
         * Resets the offset, and when repeats remain, uses one and begins a new pass. With repeat
         * 3, this runs three passes; after that, the offset stays 0 and nothing more is posted.
         */
        private val mRestartCallback by lazy {
            Choreographer.FrameCallback { frameTimeNanos ->
                if (state == STATE_RUNNING) {
                    offset = 0f
                    if (repeatCount > 0) {
                        lastFrameTime = 0
                        repeatCount--
                        step(frameTimeNanos)
                    }
                }
            }
        }

        init {
            viewRef = WeakReference(view)
        }

        val isPrepared: Boolean
            get() = state == STATE_PREPARED

        val isIdle: Boolean
            get() = state == STATE_IDLE

        val isRunning: Boolean
            get() = state == STATE_RUNNING

        /**
         * Acts only while running. It removes both callbacks, resets the offset and redraws. If
         * the view is gone, the state is left unchanged.
         */
        fun stop() {
            if (state != STATE_RUNNING) {
                return
            }
            val view = viewRef.get() ?: return
            state = STATE_IDLE
            mChoreographer.removeFrameCallback(mRestartCallback)
            mChoreographer.removeFrameCallback(mStepCallback)
            offset = 0f
            view.invalidate()
        }

        /**
         * Only an idle marquee moves to prepared.
         */
        fun prepare() {
            if (state != STATE_IDLE) {
                return
            }
            state = STATE_PREPARED
            mChoreographer = Choreographer.getInstance()
        }

        /**
         * Does nothing for zero repeats or unless prepared. The first restart callback starts the
         * first pass.
         */
        fun start(repeat: Int, maxOffset: Float) {
            if (repeat == 0 || state != STATE_PREPARED) {
                return
            }
            state = STATE_RUNNING
            this.repeatCount = repeat
            offset = 0f
            this.maxOffset = maxOffset
            mChoreographer.postFrameCallback(mRestartCallback)
        }

        /**
         * Moves by elapsed seconds times stepSize. At 60 px/s with frames 16 ms apart, that is
         * 0.96 px per frame. Past maxOffset, it clamps and posts the restart after frameDuration
         * milliseconds.
         */
        private fun step(frameTime: Long) {
            if (state != STATE_RUNNING) {
                return
            }
            val view = viewRef.get() ?: return
            val elapsed = if (lastFrameTime != 0L) frameTime - lastFrameTime else 0L
            lastFrameTime = frameTime
            val seconds = elapsed.toFloat() / nanosPerSecond
            offset += seconds * stepSize
            // Callback at the end of marquee movement is made with delay
            if (offset > maxOffset) {
                offset = maxOffset
                mChoreographer.postFrameCallbackDelayed(mRestartCallback, frameDuration)
            } else {
                mChoreographer.postFrameCallback(mStepCallback)
            }
            view.invalidate()
        }
    }

    /**
     * anchorId comes from the first MarqueeTextView_Layout attribute; -1 means no anchor.
     */
    class LayoutParams : ViewGroup.LayoutParams {

        private var anchorId: Int = -1

        constructor(width: Int, height: Int) : super(width, height)

        /**
         * Creates a new set of layout parameters from the XML attributes.
         *
         * @param c      the application environment
         * @param attrs  the set of attributes from the XML tag that specifies this object
         */
        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {

            val a = c.obtainStyledAttributes(attrs, StyleableAttrs.MarqueeTextView_Layout)
            try {
                anchorId = a.getResourceId(0, -1)
            } finally {
                a.recycle()
            }
        }

        /**
         * The child copies the anchor's visibility, but becomes GONE when the anchor is a TextView
         * with blank text. The search covers the parent and its descendants, and a missing anchor
         * leaves the child unchanged.
         */
        fun applyVisibility(parent: MarqueeTextView, view: View) {
            if (anchorId == -1) {
                return
            }
            val anchorView = parent.findViewById<View>(anchorId)
            if (anchorView != null) {
                view.visibility = when {
                    anchorView is TextView && anchorView.text.isNullOrBlank() -> View.GONE
                    else -> anchorView.visibility
                }
            }
        }
    }
}
