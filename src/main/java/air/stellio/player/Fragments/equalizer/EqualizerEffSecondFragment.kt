/*
 * Runs a second page of equalizer effects: pitch ("Tone", tag 20) and tempo ("Speed", tag 21) seek
 * bars, three circle controls for echo, autowah and reverb (tags 22 to 24) and a flanger toggle
 * (button25). User input goes straight to PlayingService.player while the control moves. Values
 * are saved to App.pref when tracking stops, under the keys "equal20", "equal21", "equalF22" to
 * "equalF24" and "btn22" to "btn25". setToastHidden either reloads those saved values or shows
 * neutral, disabled controls. applyPreset and resetPresets rewrite the same controls. The lateinit
 * views are bound in initView, so that method must run before any other method here.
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

class EqualizerEffSecondFragment : AbsEqFragment(), CompoundCircleEqualizer.Listener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    override val layoutId: Int = R.layout.equalizer_effects2
    lateinit var seek20: SeekBar
    lateinit var seek21: SeekBar
    lateinit var text20: TextView
    lateinit var text21: TextView
    /**
     * Index 0 to 2 holds the circles for tags 22 to 24, in the order initView adds them;
     * loadLevels, loadButtonStates and resetPresets rely on that index-to-tag mapping.
     */
    lateinit var seeks: MutableList<CompoundCircleEqualizer>
    lateinit var textSpeed: TextView
    lateinit var textTone: TextView
    /**
     * Captured once in setToastHidden so that the label colours can be restored when a control
     * returns to neutral; until then, colours are left untouched.
     */
    private var defaultSpeedColors: ColorStateList? = null
    private var defaultToneColors: ColorStateList? = null

    lateinit var button25: View

    /**
     * Returns every control to the neutral preset built below. Only controls that differ from it
     * are pushed to the player and preferences, all writes go through one editor, and the flanger
     * is switched off if it was on.
     */
    private fun resetPresets() {
        val anotherData = PresetData(100, 100, 0f, 0f, 0f, false)
        val pref = App.pref.edit()
        if (anotherData.band20 != seek20.progress) {
            // a programmatic setProgress is not reported as coming from the user, so apply it explicitly
            seek20.progress = anotherData.band20
            onProgressChanged(seek20, anotherData.band20, true)
            pref.putInt("equal20", anotherData.band20)
        }
        if (anotherData.band21 != seek21.progress) {
            seek21.progress = anotherData.band21
            onProgressChanged(seek21, anotherData.band21, true)
            pref.putInt("equal21", anotherData.band21)
        }
        for (i in 0..2) {
            val equalizerActor = seeks[i]
            val tag = i + 22
            try {
                // band22..band24 are read from the preset by field name
                val f = PresetData::class.java.getDeclaredField("band$tag")
                val value = f.getFloat(anotherData)
                equalizerActor.setProgress(value, false)
                pref.putFloat("equalF$tag", value)
                // Parsed as (value == 0f) == isButtonSelected: an effect that is on with a zero
                // level is switched off, and one that is off with a non-zero level is switched on.
                // Otherwise the state is already consistent and is left alone.
                if (value == 0f == equalizerActor.isButtonSelected) {
                    setEqualizerState(equalizerActor, !equalizerActor.isButtonSelected, -1f)
                }
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }

        }

        pref.apply()
        if (button25.isSelected) {
            setFlangerEnabled(false)
        }
        refreshHost()
    }

    /**
     * Maps bar progress linearly to semitones: progress 100 gives 100*3/25-12 = 0.0, 200 gives
     * 12.0 and 0 gives -12.0. The label is highlighted whenever progress is not the bar's
     * midpoint.
     */
    private fun updateTone(progress: Int) {
        val tone = progress.toFloat() * 3 / 25 - 12
        text20.text = String.format("%.1f", tone)
        val activated = progress != seek20.max / 2
        if (defaultToneColors != null) {
            // The colour changes only when the activated state flips, so repeated calls at the
            // same state do not reset the colour.
            if (textTone.isActivated != activated) {
                if (activated) {
                    textTone.setTextColor(AbsMainActivity.currentColor)
                } else {
                    textTone.setTextColor(defaultToneColors)
                }
            }
        }
        textTone.isActivated = activated
    }

    /**
     * The two bars are listed first, then the three circles in tag order.
     */
    override val equalizerViews: List<View> get() = listOf<View>(seek20, seek21, seeks[0], seeks[1], seeks[2])

    override val showCaseMode: ShowCaseDialog.ShowCaseMode get() {
        return ShowCaseDialog.ShowCaseMode.EqualizerEff2
    }

    /**
     * Updates only the views and does not call the player. Labels are refreshed by hand because
     * onProgressChanged ignores programmatic progress. A circle counts as on only when its preset
     * level is above zero.
     */
    override fun applyPreset(data: PresetData) {
        seek20.progress = data.band20
        updateTone(data.band20)
        seek21.progress = data.band21
        updateSpeedLabel(data.band21)
        seeks[0].setProgress(data.band22, false)
        seeks[1].setProgress(data.band23, false)
        seeks[2].setProgress(data.band24, false)
        seeks[0].isButtonSelected = data.band22 > 0
        seeks[1].isButtonSelected = data.band23 > 0
        seeks[2].isButtonSelected = data.band24 > 0
        button25.isSelected = data.btn25
    }

    /**
     * The circles and the bars are tinted independently, each gated by its own flag.
     */
    override fun applyColorFilter(colorFilter: ColorFilter?) {
        if (circleProgressColored) {
            for (equalizerActor in seeks)
                equalizerActor.setColorFilter(colorFilter)
        }
        if (seeksProgressColored) {
            tintSeekBar(seek20, colorFilter, thumbColored)
            tintSeekBar(seek21, colorFilter, thumbColored)
        }
    }

    /**
     * Turns a circle's tag into the effect name passed to sendEffectChanged; a tag outside 22 to
     * 24 throws.
     */
    fun reportEffect(view: CompoundCircleEqualizer, value: Float) {
        sendEffectChanged(when(view.tagInt) {
            22 -> "Echo"
            23 -> "AutoWah"
            24 -> "Reverb"
            else -> throw IllegalStateException()
        }, value)
    }

    /**
     * When hidden is true, the saved levels and flags are loaded and the controls are enabled at
     * full opacity. Otherwise the controls show neutral values (100, 100, zeros, flanger off) and
     * are disabled at half opacity. The player is not touched either way.
     */
    override fun setToastHidden(hidden: Boolean) {
        super.setToastHidden(hidden)
        if (activityFlag) {
            if (defaultSpeedColors == null) {
                defaultSpeedColors = textSpeed.textColors
                defaultToneColors = textTone.textColors
            }
        }

        val level21: Int
        val level20: Int
        val levels: FloatArray
        val button25State: Boolean

        if (hidden) {
            level21 = App.pref.getInt("equal21", 100)
            level20 = App.pref.getInt("equal20", 100)
            levels = loadLevels(App.pref)
            button25State = App.pref.getBoolean("btn25", false)
        } else {
            level21 = 100
            levels = FloatArray(seeks.size)

            levels.fill(0f)
            level20 = 100
            button25State = false
        }

        seek20.isEnabled = hidden
        seek21.isEnabled = hidden

        seek20.alpha = if (hidden) 1f else 0.5f
        seek21.alpha = if (hidden) 1f else 0.5f

        seek21.progress = level21
        seek20.progress = level20
        updateSpeedLabel(level21)
        updateTone(level20)

        val buttons = loadButtonStates(App.pref)
        for (i in seeks.indices) {
            val equalizerActor = seeks[i]
            equalizerActor.isEnabled = hidden
            val value = levels[i]
            equalizerActor.setProgress(value, false)
            // The saved on/off flag of the effect decides its state; neutral values show it as off.
            equalizerActor.isButtonSelected = hidden && buttons[i]
            equalizerActor.alpha = if (hidden) 1f else 0.5f
        }
        button25.isSelected = button25State
    }

    /**
     * If the equalizer is off, the user only sees a hint and nothing changes. Otherwise the reset
     * label resets all effects here, and any other clicked view (only button25 is wired) toggles
     * the flanger relative to its current selected state.
     */
    override fun onClick(view: View) {
        if (!isEqualizerEnabled) {
            showEnableHint()
            return
        }

        if (view.id == R.id.textReset) {
            resetPresets()
            sendEffectChanged("reset effects2", 0f)
        } else {
            val enabled = !view.isSelected
            setFlangerEnabled(enabled)
            sendEffectChanged("flanger", if (enabled) 1f else 0f)
        }

        refreshHost()
    }

    /**
     * Only user drags reach the player here. Saving to preferences is left to onStopTrackingTouch,
     * so the player is updated on every step but storage only once per drag.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser)
            return

        when (seekBar.id) {
            R.id.equal20 -> {
                PlayingService.player.setPitch(progress, PlayingService.player.streamHandle)
                updateTone(progress)
            }
            R.id.equal21 -> {
                PlayingService.player.setTempo(PlayingService.player.streamHandle, progress)
                updateSpeedLabel(progress)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Persists the final integer through the host's helper, using the bar's tag. Only tags 20 and
     * 21 are valid; any other throws after the value has been saved.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val tag = EqualizerHostFragment.getTagInt(seekBar)
        EqualizerHostFragment.saveBandInt(seekBar.progress, tag)
        refreshHost()
        sendEffectChanged(when (tag) {
            20 -> "Tone"
            21 -> "Speed"
            else -> throw IllegalStateException()
        }, 0f)
    }

    /**
     * A circle drag is saved as a float and reported under its effect name once the finger lifts.
     */
    override fun onStopTracking(cf: CompoundCircleEqualizer, f: Float) {
        EqualizerHostFragment.saveBandFloat(f, cf.tagInt)
        refreshHost()
        reportEffect(cf, f)
    }

    /**
     * Persists btn25 at once and attaches or detaches the flanger on the current stream, keeping
     * the button, the stored flag and the player in step.
     */
    private fun setFlangerEnabled(enabled: Boolean) {
        button25.isSelected = enabled
        App.pref.edit().putBoolean("btn25", enabled).apply()
        if (enabled) {
            PlayingService.player.addFlanger(PlayingService.player.streamHandle)
        } else {
            PlayingService.player.removeFlanger()
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        seek21 = view.findViewById(R.id.equal21)
        seek20 = view.findViewById(R.id.equal20)

        // Stops Android's view-state restoration from overriding progress, which is instead set
        // from preferences or presets.
        seek20.isSaveEnabled = false
        seek21.isSaveEnabled = false

        seeks = ArrayList()
        seeks.add(view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual22))
        seeks.add(view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual23))
        seeks.add(view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual24))

        text21 = view.findViewById(R.id.text21)
        text20 = view.findViewById(R.id.text20)

        button25 = view.findViewById(R.id.button25)
        button25.setOnClickListener(this)

        view.findViewById<View>(R.id.textReset).setOnClickListener(this)

        seeks.forEach({ it.setListener(this) })
        seek21.setOnSeekBarChangeListener(this)
        seek20.setOnSeekBarChangeListener(this)

        textTone = view.findViewById(R.id.textTone)
        textSpeed = view.findViewById(R.id.textSpeed)

        // The bars get touch listeners that receive their value and caption labels.
        seek20.setOnTouchListener(PressedViewsListener(text20, textTone, seek20))
        seek21.setOnTouchListener(PressedViewsListener(text21, textSpeed, seek21))

    }

    /**
     * Before an active circle with a positive level is turned off, a zero is reported for it.
     * Passing -1f lets setEqualizerState reuse the stored level when the circle is turned on.
     */
    override fun onCircleClick(cf: CompoundCircleEqualizer) {
        if (cf.isButtonSelected && cf.progress > 0) {
            reportEffect(cf, 0f)
        }
        val enabled = !cf.isButtonSelected
        setEqualizerState(cf, enabled, -1f)
    }

    /**
     * A zero level switches the effect off, and a non-zero level on an active circle only adjusts
     * its mix or feedback. A non-zero level on an inactive circle switches the effect on with that
     * level.
     */
    override fun onCircleProgressChanged(cf: CompoundCircleEqualizer, f: Float) {
        if (isZero(f)) {
            setEqualizerState(cf, false, f)
        } else if (cf.isButtonSelected) {
            when (cf.tagInt) {
                22 -> PlayingService.player.setEchoMix(f)
                23 -> PlayingService.player.setAutowahFeedback(f)
                24 -> PlayingService.player.setReverbMix(f)
            }
        } else {
            setEqualizerState(cf, true, f)
        }
    }

    /**
     * -1f marks "use the saved level": when enabling, it is replaced by "equalF<tag>", defaulting
     * to 0. The on/off flag is stored for any tag, but only tags 22 to 24 reach the player.
     */
    private fun setEqualizerState(cf: CompoundCircleEqualizer, enabled: Boolean, value: Float) {
        var value = value
        val tag = cf.tagInt

        cf.isButtonSelected = enabled
        App.pref.edit().putBoolean("btn$tag", enabled).apply()
        if (enabled && value == -1f) {
            value = App.pref.getFloat("equalF$tag", 0f)
        }
        when (tag) {
            22 -> if (enabled) {
                PlayingService.player.addEcho(
                        PlayingService.player.streamHandle, value)
            } else PlayingService.player.removeEcho()
            23 -> if (enabled) {
                PlayingService.player.addAutowah(
                        PlayingService.player.streamHandle, value)
            } else PlayingService.player.removeAutowah()
            24 -> if (enabled) {
                PlayingService.player.enableReverb(
                        PlayingService.player.streamHandle, value)
            } else PlayingService.player.removeReverb()
        }
    }

    /**
     * Shows the speed as a multiplier, for example progress 150 shows "x2.00". The label is
     * highlighted when progress is not the bar's midpoint.
     */
    private fun updateSpeedLabel(progress: Int) {
        text21.text = String.format("x%.2f", progressToSpeed(progress))
        val activated = progress != seek21.max / 2
        if (defaultSpeedColors != null) {
            if (textSpeed.isActivated != activated) {
                if (activated) {
                    textSpeed.setTextColor(AbsMainActivity.currentColor)
                } else {
                    textSpeed.setTextColor(defaultSpeedColors)
                }
            }
        }
        textSpeed.isActivated = activated
    }


    companion object {

        /**
         * Reads the three circle levels for tags 22 to 24; a missing key yields 0.
         */
        fun loadLevels(pref: SharedPreferences): FloatArray {
            val result = FloatArray(3)
            for (i in 0..2) {
                val tag = i + 22
                result[i] = pref.getFloat("equalF$tag", 0f)
            }
            return result
        }

        fun loadButtonStates(pref: SharedPreferences): BooleanArray {
            // There are four entries, btn22 to btn25. Index 3 is the flanger flag that
            // setFlangerEnabled writes.
            val result = BooleanArray(4)
            for (i in 0..3) {
                val tag = i + 22
                result[i] = pref.getBoolean("btn$tag", false)
            }
            return result
        }

        /**
         * Reads the stored tempo progress; a missing value of 100 gives speed 1.0.
         */
        fun getSpeed(): Float {
            val progress = App.pref.getInt("equal21", 100)
            return progressToSpeed(progress)
        }

        /**
         * Piecewise-linear: above 100, each 50 steps adds 1.0, so 150 gives 2.0 and 200 gives 3.0.
         * Below 100, speed runs from 0.3 upward, so 0 gives 0.3 and 50 gives about 0.65. Exactly
         * 100 gives 1.0.
         */
        fun progressToSpeed(progress: Int): Float {
            var result: Float
            if (progress > 100.0) {
                result = 1f + (progress - 100) / 50.0f

            } else if (progress < 100.0) {
                //[0.3;1]
                result = progress / 142.84f + 0.3f
            } else {
                result = 1.0f
            }
            return result
        }
    }
}
