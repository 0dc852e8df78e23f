/*
 * Drives the first effects page of the equalizer: a balance seek bar, a toggle saved as "btn14",
 * and four circular bands tagged 16 to 19 that add or remove the low shelf, compressor, mid peak
 * and treble effects on the player's stream. User input arrives through the seek bar and circle
 * listener callbacks, goes straight to PlayingService.player, is saved in App.pref under keys
 * built from each view's tag, and is reported through sendEffectChanged. setToastHidden reloads
 * every control from preferences when effects are available, or shows greyed neutral values
 * otherwise. Turning a band on or off always goes through applyBandState, which keeps the saved
 * flag, the circle's selected state and the player effect in step.
 */
package air.stellio.player.Fragments.equalizer

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.ShowCaseDialog
import air.stellio.player.App
import air.stellio.player.Datas.PresetData
import air.stellio.player.Helpers.PressedViewsListener
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Views.Compound.CompoundCircleEqualizer

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

class EqualizerEffFirstFragment : AbsEqFragment(),
        CompoundCircleEqualizer.Listener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Index idx is paired with the preference keys ending in idx + 16 in resetEffects, readBands
     * and readButtons, so this order must match the bands' tags 16 to 19.
     */
    lateinit var seekEqualizers: MutableList<CompoundCircleEqualizer>
    lateinit var textValue15: TextView
    lateinit var seek15: SeekBar
    lateinit var button14: View
    lateinit var textBalance: TextView
    /**
     * Captured once in setToastHidden; while it is null, updateBalanceText and applyColorFilter
     * never change the balance label's color.
     */
    private var defaultTextColors: android.content.res.ColorStateList? = null

    override val layoutId: Int get() = R.layout.equalizer_effects1

    override val showCaseMode: ShowCaseDialog.ShowCaseMode
        get() = ShowCaseDialog.ShowCaseMode.EqualizerEff1

    override val limitMessageRes: kotlin.Int get() {
        return R.string.enable_compressor
    }

    override val preferenceKey: kotlin.String get() {
        return "keyPrefEffects1ShowAlertBass"
    }

    /**
     * The four circles come first and the balance bar last, so the list has one more entry than
     * seekEqualizers.
     */
    protected override val equalizerViews: kotlin.collections.List<android.view.View> get() {
        return ArrayList<View>(seekEqualizers.size + 1).apply {
            addAll(seekEqualizers)
            add(seek15)
        }
    }

    protected override fun initView(view: View, savedInstanceState: Bundle?) {
        seek15 = view.findViewById<SeekBar>(R.id.equal15)
        // With saving off, the framework does not restore the old progress; setToastHidden sets it
        // from preferences instead.
        seek15.isSaveEnabled = false
        seekEqualizers =
                mutableListOf(
                        view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual16),
                        view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual17),
                        view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual18),
                        view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual19)
                )
        textValue15 = view.findViewById<TextView>(R.id.text15)
        button14 = view.findViewById(R.id.button14)
        button14.setOnClickListener(this)

        view.findViewById<View>(R.id.textReset).setOnClickListener(this)
        seek15.setOnSeekBarChangeListener(this)
        for (equalizer in seekEqualizers) {
            equalizer.setListener(this)
        }
        textBalance = view.findViewById<TextView>(R.id.textBalance)
        seek15.setOnTouchListener(
                PressedViewsListener(
                        textValue15,
                        textBalance,
                        seek15
                )
        )
    }

    /**
     * Only the views are changed here; a band shows as on only for a positive value, so 0 or a
     * negative value leaves it off.
     */
    override fun applyPreset(data: PresetData) {
        button14.isSelected = data.btn14
        seek15.progress = data.band15
        updateBalanceText(data.band15)
        seekEqualizers[0].setProgress(data.band16, false)
        seekEqualizers[1].setProgress(data.band17, false)
        seekEqualizers[2].setProgress(data.band18, false)
        seekEqualizers[3].setProgress(data.band19, false)
        seekEqualizers[0].isButtonSelected = data.band16 > 0
        seekEqualizers[1].isButtonSelected = data.band17 > 0
        seekEqualizers[2].isButtonSelected = data.band18 > 0
        seekEqualizers[3].isButtonSelected = data.band19 > 0
    }

    /**
     * While the equalizer is disabled, a click only shows the hint and changes nothing.
     */
    public override fun onClick(v: View) {
        if (!isEqualizerEnabled) {
            showEnableHint()
            return
        }
        if (v.id == R.id.textReset) {
            resetEffects()
            sendEffectChanged("reset effects1", 0f)
        } else {
            refreshHost()
            setButtonState(v, !v.isSelected)
            // v.isSelected already holds the new state, so 1 is sent when the toggle was just
            // turned off and 0 when it was turned on.
            sendEffectChanged("limit", if (!v.isSelected) 1f else 0f)
        }
    }

    /**
     * Restores the neutral preset: toggle off, balance 100 and every band at 0, writing only the
     * values that differ from the current views.
     */
    private fun resetEffects() {
        val editor = App.pref.edit()
        val data = PresetData(false, 100, 0f, 0f, 0f, 0f)

        if (data.btn14 != button14.isSelected) {
            editor.putBoolean("btn14", data.btn14).apply()
            setButtonState(button14, data.btn14)
        }
        if (data.band15 != seek15.progress) {
            seek15.progress = data.band15
            updateBalanceText(data.band15)
            PlayingService.player.setBalancePercent(
                    data.band15.toFloat(),
                    PlayingService.player.streamHandle
            )
            editor.putInt("equal15", data.band15)
        }
        for (idx in 0..3) {
            val equalizer = seekEqualizers[idx]
            try {
                // Band values of the preset are read from the fields band16..band19
                val field = PresetData::class.java.getDeclaredField("band" + (idx + 16))
                val value = field.getFloat(data)

                equalizer.setProgress(value, false)

                editor.putFloat("equalF" + (idx + 16), value)
                // Toggle the band when its on/off state does not match the reset value
                if (value == 0f == equalizer.isButtonSelected) {
                    applyBandState(equalizer, !equalizer.isButtonSelected, -1f)
                }
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
        }
        // Writes the balance and band values gathered on this editor synchronously.
        editor.commit()
    }

    override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
        // Only changes made by the user reach the player; progress set from code, as in
        // applyPreset or setToastHidden, just skips this.
        if (b) {
            PlayingService.player.setBalancePercent(i.toFloat(), PlayingService.player.streamHandle)

            updateBalanceText(i)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // The value is saved only when the finger lifts, not on every step of the drag.
        EqualizerHostFragment.saveBandInt(seekBar.progress, EqualizerHostFragment.getTagInt(seekBar))
        refreshHost()
        sendEffectChanged("balance", seekBar.progress.toFloat())
    }

    /**
     * The label shows the distance from the centre max / 2: if max were 200, progress 130 shows 30
     * and is active, while 100 shows 0 and is inactive.
     */
    private fun updateBalanceText(i: kotlin.Int) {
        val max = seek15.max
        val i1 = max / 2
        textValue15.text = Math.abs(i - i1).toString()
        var isActive=i != i1
        // The color is changed only when the active state flips and the default colors are known,
        // so repeated calls do not reset it.
        if(defaultTextColors!=null&&textBalance.isActivated!=isActive){
            if(isActive)
                textBalance.setTextColor(AbsMainActivity.currentColor)
            else
                textBalance.setTextColor(defaultTextColors)
        }
        textBalance.isActivated=isActive
    }

    /**
     * Always saves under "btn14" and toggles damping on the player, whichever view is passed.
     */
    private fun setButtonState(view: View, b: Boolean) {
        view.isSelected = b
        App.pref.edit().putBoolean("btn14", b).apply()
        PlayingService.player.setDampEnabled(b)
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        if (circleProgressColored) {
            for (equalizer in seekEqualizers) {
                equalizer.setColorFilter(filter)
            }
        }
        if (seeksProgressColored) {

            AbsEqFragment.tintSeekBar(seek15, filter, thumbColored)

        }
        // Re-tints the balance label with the current color only while it is active.
        if (defaultTextColors != null) {
            if (textBalance.isActivated)
                textBalance.setTextColor(AbsMainActivity.currentColor)
        }
    }

    override fun onCircleClick(view: CompoundCircleEqualizer) {
        // When a band with positive progress is turned off, 0 is logged first so the report shows
        // it as off.
        if (view.isButtonSelected && view.progress > 0) {
            logBandChange(view, 0f)
        }
        applyBandState(view, !view.isButtonSelected, -1f)
    }

    /**
     * A value of -1 means the band's saved value is loaded when turning it on; when turning it off
     * the value is ignored. A tag outside 16 to 19 only stores the flag and refreshes the host.
     */
    private fun applyBandState(equalizer: CompoundCircleEqualizer, state: Boolean, value: Float) {
        var value = value
        equalizer.isButtonSelected = state

        val tag = equalizer.tagInt

        App.pref.edit().putBoolean("btn$tag", state).apply()

        // -1 means the saved value of the band is used
        if (state && value == -1f) {
            value = App.pref.getFloat(
                    "equalF" + tag,
                    0f
            )
        }

        when (tag) {
            16 -> if (state)
                PlayingService.player.addLowShelf(
                        PlayingService.player.streamHandle,
                        value
                )
            else
                PlayingService.player.removeBass()
            17 -> if (state)
                PlayingService.player.addCompressor(
                        PlayingService.player.streamHandle,
                        value
                )
            else
                PlayingService.player.removeCompressor()
            18 -> if (state)
                PlayingService.player.addMidPeak(
                        PlayingService.player.streamHandle,
                        value
                )
            else
                PlayingService.player.removeMid()
            19 -> if (state)
                PlayingService.player.addTreble(
                        PlayingService.player.streamHandle,
                        value
                )
            else
                PlayingService.player.removeTreble()
        }
        refreshHost()
    }

    override fun onCircleProgressChanged(
            view: CompoundCircleEqualizer,
            value: kotlin.Float
    ) {
        // A value counted as zero turns the band off; otherwise an active band only gets its gain
        // updated, and an inactive one is turned on with this value.
        if (isZero(value)) {
            applyBandState(view, false, value)
        } else if (view.isButtonSelected) {
            when (view.tagInt) {
                16 -> {
                    PlayingService.player.setBassGain(value)
                }
                17 -> {
                    PlayingService.player.setCompressorGain(value)
                }
                18 -> {
                    PlayingService.player.setMidGain(value)
                }
                19 -> {
                    PlayingService.player.setTrebleGain(value)
                }
            }
        } else {
            applyBandState(view, true, value)
        }
    }

    override fun onStopTracking(view: CompoundCircleEqualizer, value: kotlin.Float) {
        EqualizerHostFragment.saveBandFloat(value, view.tagInt)
        refreshHost()
        // Example with both levels at 50: releasing bass at 60 while the compressor sits at 30
        // opens the warning dialog, provided effects are enabled.
        if (effectEnabled && value > midLevel && view.tagInt == 16 && value >= activateLevel) {
            if (seekEqualizers[1].progress < midLevel) {
                showBassWarningDialog()
            }
        }
        logBandChange(view, value)
    }

    /**
     * Sets the compressor to midLevel in the view and preferences, then either turns it on at that
     * value or only updates its gain if it is already on.
     */
    override fun onBassWarningConfirmed() {
        val view = seekEqualizers[1]
        view.setProgress(midLevel.toFloat(), false)
        EqualizerHostFragment.saveBandFloat(midLevel.toFloat(), view.tagInt)
        if (!view.isButtonSelected)
            applyBandState(view, true, midLevel.toFloat())
        else
            PlayingService.player.setCompressorGain(midLevel.toFloat())
    }

    fun logBandChange(view: CompoundCircleEqualizer, value: Float) {
        val name: String
        // Only the four band tags have names; any other tag throws.
        when (view.tagInt) {
            16 -> {
                name = "Z-Bass"
            }
            17 -> {
                name = "Compressor"
            }
            18 -> {
                name = "Z-Mids"
            }
            19 -> {
                name = "Z-Treble"
            }
            else -> throw IllegalStateException()
        }
        sendEffectChanged(name, value)
    }

    override fun setToastHidden(isHidden: Boolean) {
        super.setToastHidden(isHidden)
        // Default colors are taken before updateBalanceText below runs, so the first call can
        // already restore them.
        if (activityFlag && defaultTextColors == null)
            defaultTextColors=textBalance.textColors
        val balance: Int
        val isChecked: Boolean
        val progress: FloatArray

        // When true the controls are live with saved values; otherwise they are disabled, half
        // transparent and show neutral values.
        if (isHidden) {
            isChecked = App.pref.getBoolean("btn14", false)
            balance = App.pref.getInt("equal15", 100)
            progress =
                    readBands(App.pref)
        } else {
            balance = 100
            isChecked = false
            progress = FloatArray(seekEqualizers.size)
            progress.fill(0f)
        }

        seek15.progress = balance
        seek15.isEnabled = isHidden
        seek15.alpha = if (isHidden) 1f else 0.5f
        updateBalanceText(balance)

        button14.isSelected = isChecked

        val buttons = readButtons(App.pref)
        for (idx in seekEqualizers.indices) {
            val value = progress[idx]
            val equalizer = seekEqualizers[idx]

            equalizer.isEnabled = isHidden
            equalizer.setProgress(value, false)
            // The saved on/off flag of the band decides its state; neutral values show it as off.
            equalizer.isButtonSelected = isHidden && buttons[idx]
            equalizer.alpha = if (isHidden) 1f else 0.5f
        }
    }

    public override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    companion object {
        /**
         * Shared by all instances; both set the bass level that triggers the warning and the
         * compressor level that the warning sets.
         */
        private var midLevel: Int = 50
        private var activateLevel: Int = 50

        /**
         * Returns the saved values for tags 16 to 19 in seekEqualizers order; a missing key gives
         * 0.
         */
        fun readBands(preferences: SharedPreferences): FloatArray {
            val values = FloatArray(4)
            for (i in 0..3) {
                values[i] = preferences.getFloat(
                        "equalF" + (i + 16),
                        0f
                )
            }
            return values
        }

        /**
         * Returns the saved on/off flags for tags 16 to 19 in the same order; a missing key gives
         * false.
         */
        fun readButtons(pref: SharedPreferences): BooleanArray {
            val states = BooleanArray(4)
            for (i in 0..3) {
                states[i] = pref.getBoolean(
                        "btn" + (i + 16),
                        false
                )
            }
            return states
        }
    }
}
