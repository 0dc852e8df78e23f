/*
 * Shows the twelve-band equalizer screen and keeps its seek bars, gain labels, chart, preamp
 * slider and the limit and pro toggles matched with the values saved in App.pref and with the
 * settings sent to PlayingService.player. Band values run on a 0..100 progress scale where 50 is
 * flat, and slot 12 of each band array holds the preamp. A user drag sends its value to the player
 * at once, and the value is saved when the touch ends. applyPreset and setToastHidden only set the
 * views. Programmatic progress changes carry fromUser false, so the drag handlers skip them.
 */
package air.stellio.player.Fragments.equalizer

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.ShowCaseDialog
import air.stellio.player.App
import air.stellio.player.Datas.PresetData
import air.stellio.player.Helpers.PressedViewsListener
import air.stellio.player.Helpers.SeekBarTouchListener
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Views.ChartView

import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.util.Arrays

class EqualizerBandsFragment : AbsEqFragment(), SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {
    /**
     * Filled by initView in band order, so a list index is the band number used for preference
     * keys, chart x positions and player calls.
     */
    lateinit var seekBands: MutableList<SeekBar>
    lateinit var textBands: MutableList<TextView>
    lateinit var seekPreamp: SeekBar
    lateinit var buttonLimit: View

    lateinit var viewPro: View
    lateinit var chartView: ChartView

    private lateinit var textPro: View


    private var isSecondaryColored = false
    private var isMainColored = false
    private var isProColored = false

    /**
     * Holds the twelve band bars plus the preamp, thirteen views in all, for the base class to
     * handle as one group.
     */
    override val equalizerViews: List<View> get() {
        val result = ArrayList<View>(bandCount + 1)
        result.addAll(seekBands)
        result.add(seekPreamp)
        return result
    }

    override val showCaseMode: ShowCaseDialog.ShowCaseMode get() {
        return ShowCaseDialog.ShowCaseMode.EqualizerBands
    }

    override val preferenceKey: String? get() {
        return "keyPrefBandsShowAlertBass"
    }

    /**
     * Only turns the limiter on, so confirming the warning when the limiter is already selected
     * changes nothing.
     */
    override fun onBassWarningConfirmed() {
        if (!buttonLimit.isSelected) {
            setLimit(true)
        }
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)
        isSecondaryColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_graph_secondary_colored, activity!!)
        isMainColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_graph_main_colored, activity!!)
        isProColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_view_pro_colored, activity!!)

        // A zero id means the theme does not set the attribute, and the chart then keeps its own
        // colors.
        val colorResourceId = ResourcesHelper.resolveAttrResourceId(R.attr.equalizer_graph_constant_color, activity!!)
        if (colorResourceId != 0) {
            var levelResourceId = ResourcesHelper.resolveAttrResourceId(R.attr.equalizer_graph_level_color, activity!!)
            // With no separate level color, the level line takes the constant color.
            if (levelResourceId == 0) levelResourceId = colorResourceId
            chartView.setColors(resources.getColor(colorResourceId), resources.getColor(levelResourceId), !isSecondaryColored)

            val levelForegroundResourceId = ResourcesHelper.resolveAttrResourceId(R.attr.equalizer_graph_level_foreground, activity!!)
            if (levelForegroundResourceId != 0) {
                chartView.setLevelForeground(androidx.core.content.ContextCompat.getDrawable(activity!!, levelForegroundResourceId))
            }
        }
    }

    /**
     * Pro tint is applied first and does not depend on the seek bar flags below.
     */
    override fun applyColorFilter(filter: ColorFilter?) {
        applyProColorFilter(viewPro.isSelected, filter)


        if (seeksProgressColored) {
            AbsEqFragment.tintSeekBar(seekPreamp, filter, thumbColored)
            // Each band bar tints only its thumb (when thumbColored) and the progress layer of its
            // LayerDrawable, which leaves the track layers untinted.
            for (i in 0 until bandCount) {
                val seekBar = seekBands[i]
                if (thumbColored) {
                    val thumbDrawable = AbsEqFragment.getThumb(seekBar)
                    thumbDrawable?.colorFilter = filter
                }

                val drawable = (seekBar.progressDrawable as LayerDrawable?)
                        ?.findDrawableByLayerId(android.R.id.progress)
                drawable?.colorFilter = filter
            }
        }

        // The chart follows the current accent color only when the theme marks the main graph as
        // colored.
        if (isMainColored) {
            chartView.setColors(AbsMainActivity.currentColor, AbsMainActivity.currentColor, isSecondaryColored)
        }


    }

    /**
     * When hidden is false, the bars show a flat curve and are dimmed and disabled, and both
     * toggles appear off while the saved values stay untouched. When hidden is true, the saved
     * bands and toggles are loaded and shown again.
     */
    override fun setToastHidden(hidden: Boolean) {
        super.setToastHidden(hidden)

        val newBands: IntArray
        var btn13Checked = false
        var btnProChecked = false
        if (!hidden) {
            newBands = IntArray(bandCount + 1)
            // 50 is the flat point: progressToDb(50) = 50 * 3 / 10 - 15 = 0 dB.
            Arrays.fill(newBands, 50)
        } else {
            newBands = loadBands(App.pref)
            btn13Checked = App.pref.getBoolean("btn13", false)
            btnProChecked = App.pref.getBoolean("btnPro", false)
        }
        setChartValues(newBands)

        for (i in 0 until bandCount) {
            val seekBar = seekBands[i]
            seekBar.isEnabled = hidden
            seekBar.alpha = if (hidden) 1f else 0.5f
            val value = newBands[i]
            seekBar.progress = value
            textBands[i].text = formatGain(value)
        }

        buttonLimit.isSelected = btn13Checked
        viewPro.isSelected = btnProChecked
        applyProColorFilter(btnProChecked)

        // Slot 12 is the preamp, read from the key "equal12" by loadBands.
        seekPreamp.progress = newBands[12]
        seekPreamp.isEnabled = hidden
        seekPreamp.alpha = if (hidden) 1f else 0.5f
    }

    override fun onClick(v: View) {
        // While the equalizer is off, no toggle changes state or is reported; a hint is shown
        // instead.
        if (!isEqualizerEnabled) {
            showEnableHint()
            return
        }
        // Each toggle flips its current selected state, applies it to the view, preferences and
        // player, then reports it.
        when (v.id) {
            R.id.button13 -> {
                val pressed = !v.isSelected
                setLimit(pressed)
                sendEffectChanged("limit", if (pressed) 1f else 0f)
            }
            R.id.textReset -> {
                resetBands()
                sendEffectChanged("reset bands", 0f)
            }
            R.id.viewPro -> {
                val pressed = !v.isSelected
                setPro(pressed)
                sendEffectChanged("preamp pro", if (pressed) 1f else 0f)
            }
        }
    }

    /**
     * Drags update the player at once but save nothing; saving happens in onStopTrackingTouch.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val bandNumber = EqualizerHostFragment.getTagInt(seekBar)
        chartView.bandChanged(bandNumber, PointF(bandNumber.toFloat(), progress.toFloat()))
        textBands[bandNumber].text = formatGain(progress)
        // The player gets the raw 0..100 progress, not the dB value shown in the label.
        PlayingService.player.setBandGain(progress.toFloat(), bandNumber)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    /**
     * Also reached from preampListener when the preamp drag ends, so band number 12 here stands
     * for the preamp slot.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val bandNumber = EqualizerHostFragment.getTagInt(seekBar)
        EqualizerHostFragment.saveBandInt(seekBar.progress, bandNumber)
        refreshHost()
        // strong boost of the lowest bands without the limiter triggers a warning
        if (effectEnabled && !buttonLimit.isSelected
                && seekBar.progress > limitThreshold
                && (bandNumber == 0 || bandNumber == 1 || bandNumber == 2)) {
            showBassWarningDialog()
        }
        // The preamp is reported as an effect change, and the twelve bands are reported as band
        // events with their number and value.
        if (bandNumber == 12) {
            sendEffectChanged("Preamp", seekBar.progress.toFloat())
        } else {
            App.analyticManager.sendEvent("eq_band_change", false) {
                putInt("number", bandNumber)
                putInt("value", seekBar.progress)
            }
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // The order of the adds sets the band numbers, so seekEqual0 must come first and
        // seekEqual11 last.
        seekBands = ArrayList()
        seekBands.add(view.findViewById(R.id.seekEqual0))
        seekBands.add(view.findViewById(R.id.seekEqual1))
        seekBands.add(view.findViewById(R.id.seekEqual2))
        seekBands.add(view.findViewById(R.id.seekEqual3))
        seekBands.add(view.findViewById(R.id.seekEqual4))
        seekBands.add(view.findViewById(R.id.seekEqual5))
        seekBands.add(view.findViewById(R.id.seekEqual6))
        seekBands.add(view.findViewById(R.id.seekEqual7))
        seekBands.add(view.findViewById(R.id.seekEqual8))
        seekBands.add(view.findViewById(R.id.seekEqual9))
        seekBands.add(view.findViewById(R.id.seekEqual10))
        seekBands.add(view.findViewById(R.id.seekEqual11))

        textBands = ArrayList()
        textBands.add(view.findViewById(R.id.textDb0))
        textBands.add(view.findViewById(R.id.textDb1))
        textBands.add(view.findViewById(R.id.textDb2))
        textBands.add(view.findViewById(R.id.textDb3))
        textBands.add(view.findViewById(R.id.textDb4))
        textBands.add(view.findViewById(R.id.textDb5))
        textBands.add(view.findViewById(R.id.textDb6))
        textBands.add(view.findViewById(R.id.textDb7))
        textBands.add(view.findViewById(R.id.textDb8))
        textBands.add(view.findViewById(R.id.textDb9))
        textBands.add(view.findViewById(R.id.textDb10))
        textBands.add(view.findViewById(R.id.textDb11))

        viewPro = view.findViewById(R.id.viewPro)
        viewPro.setOnClickListener(this)

        textPro = view.findViewById(R.id.textPro)

        chartView = view.findViewById(R.id.chart_view)
        seekPreamp = view.findViewById(R.id.seekEqual12)

        // The preamp uses its own listener, which sets the player volume rather than a band gain.
        seekPreamp.setOnSeekBarChangeListener(preampListener)
        buttonLimit = view.findViewById(R.id.button13)
        buttonLimit.setOnClickListener(this)
        view.findViewById<View>(R.id.textReset).setOnClickListener(this)
        for (i in 0 until bandCount) {
            val seekBar = seekBands[i]
            // Turning off view state saving keeps Android from restoring old progress over the
            // values loaded from preferences.
            seekBar.isSaveEnabled = false
            seekBar.setOnTouchListener(SeekBarTouchListener())
            seekBar.setOnSeekBarChangeListener(this)
        }

        seekPreamp.isSaveEnabled = false
        seekPreamp.setOnTouchListener(PressedViewsListener(seekPreamp, view.findViewById<View>(R.id.textPreamp)))
        setupBandLayout(view)
    }

    /**
     * Runs only in portrait on screens taller than 540 dp, and only when the theme supplies a
     * divider layout.
     */
    private fun setupBandLayout(view: View) {
        if (ResourcesHelper.isLandscape || !isTallScreen) {
            return
        }
        val toInflateLayoutId = ResourcesHelper.resolveAttrResourceId(R.attr.layout_equalizer_lines, activity!!)
        if (toInflateLayoutId == 0) {
            return
        }

        val layoutInflater = LayoutInflater.from(activity)
        val container = view.findViewById<LinearLayout>(R.id.linearContent)
        var weighted = false
        // a divider line is inserted after every band column
        for (i in 2..22 step 2) {
            val toInflate = layoutInflater.inflate(toInflateLayoutId, container, false)
            val layoutParams = toInflate.layoutParams
            container.addView(toInflate, i, layoutParams)
            // All dividers come from one layout, so the first one is enough to decide whether they
            // use a layout weight.
            if (i == 2) {
                weighted = layoutParams is LinearLayout.LayoutParams
                        && layoutParams.weight != 0.0f
            }
        }
        // weighted lines take the free space, so the band columns shrink to their content
        if (weighted) {
            for (bandSeek in seekBands) {
                val containerSeek = bandSeek.parent as ViewGroup

                val paramsSeek = containerSeek.layoutParams
                if (paramsSeek is LinearLayout.LayoutParams) {
                    paramsSeek.weight = 0f
                    paramsSeek.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }
    }

    private val isTallScreen: Boolean
        get() {
            val size = Point()
            // getSize gives pixels, so the 540 dp limit is converted to pixels before the compare.
            activity!!.windowManager.defaultDisplay.getSize(size)
            return size.y > ResourcesHelper.dpToPx(540)
        }

    /**
     * Band values are saved through the host, but the preamp and toggle keys are written directly.
     * The player effect, volume, limiter and pro mode are then reset, and the views are set by the
     * all-50 preset.
     */
    private fun resetBands() {
        for (i in 0 until bandCount) {
            EqualizerHostFragment.saveBandInt(50, i)
        }

        PlayingService.player.removeFx()
        PlayingService.player.setVolume(50f)
        App.pref
                .edit()
                .putInt("equal12", 50)
                .putBoolean("btn13", false)
                .putBoolean("btnPro", false)
                .apply()
        PlayingService.player.setEqualizerEnabled(false)
        // Pro is turned off with -1 in place of a preamp value, while setPro passes the current
        // preamp progress.
        PlayingService.player.setProEqualizer(false, -1)
        // Thirteen 50s fill band0..band11 and band12, the preamp, and both toggles are off.
        applyPreset(PresetData(50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, false, false))
        refreshHost()
    }

    /**
     * A preamp drag changes volume and the chart level line as it moves. Saving and reporting are
     * left to the shared onStopTrackingTouch.
     */
    private val preampListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) return
            PlayingService.player.setVolume(progress.toFloat())
            chartView.setLevel(progress.toFloat())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            this@EqualizerBandsFragment.onStopTrackingTouch(seekBar)
        }
    }

    /**
     * The limit toggle drives setEqualizerEnabled, so the limiter and that player flag always
     * change together here.
     */
    private fun setLimit(pressed: Boolean) {
        buttonLimit.isSelected = pressed
        App.pref.edit().putBoolean("btn13", pressed).apply()
        PlayingService.player.setEqualizerEnabled(pressed)
        refreshHost()
    }

    private fun setPro(pressed: Boolean) {
        viewPro.isSelected = pressed
        applyProColorFilter(pressed)
        App.pref.edit().putBoolean("btnPro", pressed).apply()
        // Pro mode receives the preamp value it is being turned on or off with.
        PlayingService.player.setProEqualizer(pressed, seekPreamp.progress)
        refreshHost()
    }

    /**
     * Sets only the views. Programmatic progress changes arrive with fromUser false, so this path
     * does not call the player or write preferences.
     */
    override fun applyPreset(data: PresetData) {
        val points = ArrayList<PointF>()
        for (i in 0 until bandCount) {
            val value: Int
            // PresetData keeps each band in its own field band0..band11
            try {
                // Fields are looked up by name, so renaming a band field in PresetData turns into
                // an IllegalStateException here.
                value = data.javaClass.getDeclaredField("band" + i).get(data) as Int
            } catch (e: IllegalAccessException) {
                throw IllegalStateException(e)
            } catch (e: NoSuchFieldException) {
                throw IllegalStateException(e)
            }

            seekBands[i].progress = value
            textBands[i].text = formatGain(value)
            points.add(PointF(i.toFloat(), value.toFloat()))
        }
        seekPreamp.progress = data.band12
        chartView.setValues(points, data.band12)

        buttonLimit.isSelected = data.btn13
        viewPro.isSelected = data.btnPro
        applyProColorFilter(data.btnPro)
    }

    private fun setChartValues(newBands: IntArray) {
        val points = ArrayList<PointF>()
        for (i in 0 until bandCount) {
            points.add(PointF(i.toFloat(), newBands[i].toFloat()))
        }
        // The fixed bounds are the band index range 0..11 on x and the progress scale 0..100 on y,
        // so the chart does not rescale to the data.
        chartView.setValuesWithBounds(0f, 11f, 0f, 100f,
                points, newBands[12])
    }

    /**
     * When the theme does not mark pro as colored, the pro background is never tinted or cleared.
     * When pressed is false, the filter is removed.
     */
    private fun applyProColorFilter(pressed: Boolean, filter: ColorFilter? = AbsMainActivity.colorFilter) {

        if (isProColored) {
            textPro.background.colorFilter = if (pressed) filter else null
        }
    }

    override val layoutId: Int get() {
        return R.layout.equalizer_bands
    }

    companion object {
        /**
         * Slot bandCount, which is 12, is the preamp in every array of bandCount + 1 values.
         */
        const val bandCount = 12
        private const val limitThreshold = 66
        fun getBandCount(): Int {
            return bandCount
        }

        /**
         * Needs non-null preferences because the first read fails on null. Each missing key reads
         * as 50, which is flat.
         */
        fun loadBands(fromPreferences: SharedPreferences?): IntArray {
            val result = IntArray(getBandCount() + 1)
            result[0] = fromPreferences!!.getInt("equal0", 50)
            result[1] = fromPreferences.getInt("equal1", 50)
            result[2] = fromPreferences.getInt("equal2", 50)
            result[3] = fromPreferences.getInt("equal3", 50)
            result[4] = fromPreferences.getInt("equal4", 50)
            result[5] = fromPreferences.getInt("equal5", 50)
            result[6] = fromPreferences.getInt("equal6", 50)
            result[7] = fromPreferences.getInt("equal7", 50)
            result[8] = fromPreferences.getInt("equal8", 50)
            result[9] = fromPreferences.getInt("equal9", 50)
            result[10] = fromPreferences.getInt("equal10", 50)
            result[11] = fromPreferences.getInt("equal11", 50)
            result[12] = fromPreferences.getInt("equal12", 50)
            return result
        }

        /**
         * Example: progress 55 gives 1.5 dB, shown as "1.5 db" in fractional mode or rounded to a
         * whole number otherwise. String.format uses the default locale, so the decimal mark can
         * differ.
         */
        private fun formatGain(progress: Int): String {
            val value = progressToDb(progress.toFloat())
            return when (value) {
                // The ends of the range, progress 100 and 0, always print as whole numbers, even
                // in fractional mode.
                15f -> "15 db"
                -15f -> "-15 db"
                else -> {
                    return if (EqualizerHostFragment.isFractionalMode()) {
                        String.format("%.1f db", value)
                    } else {
                        String.format("%.0f db", value)
                    }
                }
            }
        }

        /**
         * Maps progress 0..100 linearly to -15..+15 dB: 0 gives -15, 50 gives 0, and 100 gives 15.
         */
        fun progressToDb(progress: Float): Float {
            return progress * 3 / 10 - 15f
        }
    }
}
