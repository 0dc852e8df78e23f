/*
 * Draws one equalizer control: a title, a circular SeekableView, a value label and a toggle
 * button, inflated from a theme-selected layout. Seek positions run from 0 to maxProgress and
 * reach the Listener as percentages from 0 to 100. Only user-driven moves are reported as
 * progress, while the end of a drag is always reported. The selected state fades the seek view
 * and, when the EqualizerActivity host asks for it, tints the button and texts with
 * AbsMainActivity.currentColor.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.Fragments.equalizer.EqualizerHostFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.PressedViewsListener
import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Views.SeekableView

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

class CompoundCircleEqualizer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RelativeLayout(context, attrs, defStyle) {

    interface Listener {
        fun onCircleClick(view: CompoundCircleEqualizer)
        fun onCircleProgressChanged(view: CompoundCircleEqualizer, progress: Float)
        fun onStopTracking(view: CompoundCircleEqualizer, progress: Float)
    }

    companion object {
        /**
         * This value is shared by every instance. Positions convert to percent as position * 100 /
         * maxProgress, so 250 becomes 25.0.
         */
        private var maxProgress = 1000

        /**
         * In fractional mode one decimal is shown, formatted with the default locale, and exactly
         * 100 is shown as "100". Otherwise the value is rounded, so 49.6 becomes "50".
         */
        fun format(progress: Float) =
                if (EqualizerHostFragment.isFractionalMode()) {
                    if (progress == 100f)
                        "100"
                    else
                        String.format("%.1f", progress)
                } else
                    Math.round(progress).toString()
    }

    private var listener: Listener? = null

    private val titleView: TextView
    private val seekView: SeekableView
    private val equalTextView: TextView
    private val buttonView: ImageView

    val tagInt: Int
        get() = tag

    val progress: Float
        get() = seekView.progress.toFloat()

    var isButtonSelected: Boolean
        get() = buttonView.isSelected
        set(value) {
            buttonView.isSelected = value
            seekView.setFaded(value)
            titleView.isSelected = value
            equalTextView.isSelected = value
            applySelectedColors(value)
        }

    private val tag: Int
    /**
     * Saved text colors act both as switches and as restore values. They are non-null only when
     * the EqualizerActivity host enables active coloring for that part.
     */
    private val titleColors: ColorStateList?
    private val equalTextColors: ColorStateList?

    private val seekCallbacks = object : SeekableView.SeekableViewCallbacks {
        override fun onProgressChanged(seekView: SeekableView, progress: Int, fromUser: Boolean) {
            // Programmatic moves do not reach the listener; only changes made by the user are
            // converted and reported.
            if (fromUser)
                notifyProgress(progress * 100f / maxProgress)
        }

        override fun onStartTracking(seekView: SeekableView) {}

        override fun onStopTracking(seekView: SeekableView) {
            onStopTrackingTouch(seekView.progress * 100f / maxProgress)
        }
    }

    init {

        clipChildren = false
        clipToPadding = false

        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.CompoundCircleEqualizer, 0, 0)

        tag = a.getInteger(0, -1)
        val textTitle = a.getString(1)
        // A negative tag or an empty title stops construction with IllegalArgumentException.
        if (TextUtils.isEmpty(textTitle) || tag < 0) {
            throw IllegalArgumentException("CompoundCircleEqualizer should contains tag >= 0 and title != null")
        }
        a.recycle()

        val view = android.view.LayoutInflater.from(context).inflate(ResourcesHelper.resolveAttrResourceId(R.attr.layout_equalizer_compound_circle, context),
                this, true)!!
        titleView = view.findViewById(R.id.textTitle)
        seekView = view.findViewById(R.id.seekEqual)
        equalTextView = view.findViewById(R.id.textEqual)
        buttonView = view.findViewById(R.id.imageButton)

        seekView.setOnTouchListener(PressedViewsListener(equalTextView))
        seekView.setSeekableViewCallbacks(seekCallbacks)
        buttonView.setOnClickListener { onClickButton() }
        seekView.setMaxProgress(maxProgress)

        titleView.text = textTitle
        if (context is EqualizerActivity) {
            titleColors = if (context.isCircleButtonActiveColored) {
                titleView.textColors
            } else null
            equalTextColors = if (context.isCircleTextActiveColored)
                equalTextView.textColors
            else null
        } else {
            titleColors = null
            equalTextColors = null
            // Outside EqualizerActivity both saved colors stay null, so selection never recolors
            // the texts or the button.
            AppLogger.logInfo("WHAT THE FUCK, WHERE IS EqualizerActivity? for getting attrButtonActiveColored")
        }
    }

    /**
     * The position is divided by 10 and rounded, so any position below 5 of 1000 counts as zero.
     */
    private fun isProgressZero() = Math.round(seekView.progress / 10f) == 0

    /**
     * Clicks do nothing at zero. A selected button resets to 0 and reports both progress and
     * stop-tracking, so the listener sees a finished change. Otherwise the listener decides via
     * onCircleClick.
     */
    fun onClickButton() {
        if (isProgressZero())
            return

        if (isButtonSelected) {
            seekView.progress = 0
            notifyProgress(0f)
            onStopTrackingTouch(0f)
        } else
            listener?.onCircleClick(this)
    }

    fun onStopTrackingTouch(progress: Float) {
        listener?.onStopTracking(this, progress)
    }

    /**
     * Selected views are recolored again so they pick up the new current color.
     */
    fun setColorFilter(colorFilter: ColorFilter?) {
        seekView.setColorFilter(AbsMainActivity.currentColor, colorFilter)
        if (isButtonSelected)
            applySelectedColors(true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        seekView.setEnabled(enabled)
        buttonView.isEnabled = enabled
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setProgress(progress: Float, fromUser: Boolean) {
        // Example: 50f becomes position 500. With fromUser false only the label is updated and the
        // listener is not called.
        seekView.progress = (maxProgress * progress / 100).toInt()
        if (fromUser) {
            notifyProgress(progress)
        } else
            equalTextView.text = format(progress)
    }

    private fun applySelectedColors(value: Boolean) {
        titleColors?.also {
            // Button tinting is tied to titleColors, so the button is tinted only when title
            // coloring is enabled.
            buttonView.setColorFilter(if (value) AbsMainActivity.colorFilter else null)
            if (value)
                titleView.setTextColor(AbsMainActivity.currentColor)
            else
                titleView.setTextColor(it)
        }
        equalTextColors?.let { textColor ->
            if (value)
                equalTextView.setTextColor(AbsMainActivity.currentColor)
            else
                equalTextView.setTextColor(textColor)
        }
    }

    /**
     * The listener is called before the label text is updated.
     */
    private fun notifyProgress(progress: Float) {
        listener?.onCircleProgressChanged(this, progress)
        equalTextView.text = format(progress)
    }

}
