/*
 * Lets the user stop playback after a number of minutes, a number of tracks, or both, and shows
 * how much is left. The minute limit runs in a SleepTimer held in the companion's activeTimer, so
 * it outlives the dialog. The track limit is stored in PlayingService.sleepTimerValue. onClick
 * toggles between starting from the two seek bars and clearing both limits, while refreshState and
 * applyEnabledState keep the controls in step. While a view exists, the timer's tickListener
 * points at onTickTimer, which feeds showRemaining on every tick.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Fragments.equalizer.AbsEqFragment
import air.stellio.player.Helpers.SeekBarTouchListener
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.greenrobot.eventbus.EventBus

class SleepDialog: BaseColoredDialog(), View.OnClickListener {
    override fun onDestroyView() {
        super.onDestroyView()
        // The timer is static and keeps running after the view is gone; without clearing the
        // listener its ticks would keep writing to this destroyed dialog's views.
        activeTimer?.tickListener = null
    }

    /**
     * A countdown that posts the sleep action on EventBus when it runs out. remaining mirrors the
     * last tick value and stays 0 until the first tick arrives.
     */
    class SleepTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        var remaining = 0L
            private set
        var tickListener: ((Long) -> Unit)? = null

        override fun onFinish() {
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.sleep"))
            // Clearing the shared reference lets refreshState and onClick see that no minute
            // countdown is running any more.
            activeTimer = null
        }

        override fun onTick(millisUntilFinished: Long) {
            tickListener?.invoke(millisUntilFinished)
            remaining = millisUntilFinished
        }
    }

    companion object {
        /**
         * Shared by every dialog instance; null means no minute countdown is active. It is set by
         * startTimer and cleared on finish or when the user turns the timer off.
         */
        var activeTimer: SleepTimer? = null
    }

    /**
     * A zero value skips that limit: min 0 starts no countdown, and track 0 leaves sleepTimerValue
     * as it was. Example: min 15 gives 900000 ms with a tick every 1000 ms.
     */
    private fun startTimer(min: Int, track: Int) {
        if (min != 0) {
            activeTimer = SleepTimer(min * 60 * 1000L, 1000L)
            activeTimer!!.tickListener = this::onTickTimer
            activeTimer!!.start()
        }
        if (track != 0) {
            PlayingService.sleepTimerValue = track
        }
        // Passes the requested length because no tick has happened yet. With min 0 this falls
        // through to the track-only or unset text.
        showRemaining(min * 60 * 1000L)
    }

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        // Mirrors each bar's value into its number label and plural title, both for user drags and
        // for progress set by showRemaining.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            when(seekBar.id) {
                R.id.seekMin -> {
                    textSeekMin.text = progress.toString()
                    textTitleMin.text = getQuantityText(R.plurals.sleep_after_minutes, progress)
                }
                R.id.seekTrack -> {
                    textSeekTrack.text = progress.toString()
                    textTitleTrack.text = getQuantityText(R.plurals.sleep_after_tracks, progress)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

    /**
     * true opens the controls for choosing a new timer; false greys and locks the bars while a
     * timer is running. The button is marked activated only in the locked state, and
     * onColorFilterChanged checks this before tinting.
     */
    private fun applyEnabledState(enabled: Boolean) {
        btnEnable.isActivated = !enabled
        if (rightButtonColored) {
            // Passing null removes the tint, so the button keeps the accent colour only while it
            // offers to start a timer.
            btnEnable.background.setColorFilter(if (enabled) AbsMainActivity.colorFilter else null)
        }
        val textColor: ColorStateList?
        val alpha: Float
        if (enabled) {
            btnEnable.setText(R.string.enable)
            textColor = ResourcesHelper.getColorStateListFromAttr(R.attr.dialog_seek_values_text_color, activity!!)
            alpha = 1F
        } else {
            btnEnable.setText(R.string.disable)
            textColor = ResourcesHelper.getColorStateListFromAttr(R.attr.dialog_sleep_deactivated_color, activity!!)
            alpha = 0.55F
        }

        seekMin.alpha = alpha
        seekTrack.alpha = alpha
        textTitleTrack.setTextColor(textColor)
        textTitleMin.setTextColor(textColor)
        textSeekMin.setTextColor(textColor)
        textTrackMax.setTextColor(textColor)
        textSeekTrack.setTextColor(textColor)
        textMinMax.setTextColor(textColor)
        textTitleMin.setTextColor(textColor)
        seekTrack.isEnabled = enabled
        seekMin.isEnabled = enabled
    }

    private lateinit var btnEnable: Button
    private lateinit var textSeekMin: TextView
    private lateinit var textSeekTrack: TextView
    private lateinit var textTitleMin: TextView
    private lateinit var textTitleTrack: TextView
    private lateinit var textTimerState: TextView
    private lateinit var textMinMax: TextView
    private lateinit var textTrackMax: TextView
    private lateinit var seekTrack: SeekBar
    private lateinit var seekMin: SeekBar
    private var coloredProgress = false
    private var coloredThumb = false

    override val fixedWidth: Int get() {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override val layoutResId: Int get() {
        return R.layout.dialog_sleep
    }

    /**
     * Called last in onViewCreated to restore the display for a timer that was set before this
     * dialog opened.
     */
    fun refreshState() {
        if (activeTimer == null && PlayingService.sleepTimerValue == PlayingService.SLEEP_TIMER_UNSET) {
            textTimerState.text = getString(R.string.timer_unset)
            applyEnabledState(true)
        } else {
            // Reattaches the running countdown to this dialog instance so the text keeps updating.
            activeTimer?.tickListener = this::onTickTimer
            showRemaining()
            applyEnabledState(false)
        }
    }

    override fun onClick(v: View) {
        val shouldTimer = PlayingService.sleepTimerValue
        // Either limit being set counts as running, so a single press clears both.
        if (activeTimer == null && shouldTimer == PlayingService.SLEEP_TIMER_UNSET) {
            val min = seekMin.progress
            val track = seekTrack.progress
            // With both bars at 0 nothing starts and the controls stay enabled.
            if (min != 0 || track != 0) {
                startTimer(min, track)
                applyEnabledState(false)
            }
        } else {
            PlayingService.sleepTimerValue = PlayingService.SLEEP_TIMER_UNSET
            applyEnabledState(true)
            textTimerState.text = getString(R.string.timer_unset)
            activeTimer?.cancel()
            activeTimer = null
        }
    }

    fun onTickTimer(millisUntilFinished: Long) {
        showRemaining(millisUntilFinished)
    }

    /**
     * Picks one of four texts: both limits, minutes only, tracks only, or unset. A zero millis
     * value counts as no minute timer, which includes a running timer that has not ticked yet.
     */
    fun showRemaining(millisUntilFinished: Long = activeTimer?.remaining ?: 0L) {
        val shouldTimer = PlayingService.sleepTimerValue
        val currentQueue = PlayingService.queuePosition
        if (millisUntilFinished != 0L && shouldTimer != PlayingService.SLEEP_TIMER_UNSET) {
            // Example: sleepTimerValue 12 with queuePosition 9 shows 3 tracks and moves the track
            // bar to 3.
            val remainingTrack = shouldTimer - currentQueue
            // Integer division rounds down, so 1 is added to count the partial minute: 125000 ms
            // gives 2, shown as 3. At exactly 60 the value is kept, so 3600000 ms shows 60.
            var minutes = millisUntilFinished.toInt() / (60 * 1000)
            if (minutes != 60) {
                minutes += 1
            }
            textTimerState.text = getString(R.string.before_sleep) + " " + getQuantityText(R.plurals.tracks, remainingTrack) + " " + getString(R.string.or) + " " + getQuantityText(R.plurals.minutes, minutes)
            // Setting progress also fires seekListener, which refreshes the number label and
            // title.
            seekMin.progress = minutes
            seekTrack.progress = remainingTrack
        } else if (millisUntilFinished != 0L) {
            var minutes = millisUntilFinished.toInt() / (60 * 1000)
            if (minutes != 60) {
                minutes += 1
            }
            textTimerState.text = getString(R.string.before_sleep) + " " + getQuantityText(R.plurals.minutes, minutes)
            seekMin.progress = minutes
        } else if (shouldTimer != PlayingService.SLEEP_TIMER_UNSET) {
            val remainingTrack = shouldTimer - currentQueue
            textTimerState.text = getString(R.string.before_sleep) + " " + getQuantityText(R.plurals.tracks, remainingTrack)
            seekTrack.progress = remainingTrack
        } else {
            textTimerState.text = getString(R.string.timer_unset)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Theme attributes decide whether onColorFilterChanged tints the seek bars and their
        // thumbs.
        coloredProgress = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_seek_progress_colored, activity!!)
        coloredThumb = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_seek_thumb_colored, activity!!)
        btnEnable = view.findViewById(R.id.buttonSleep)
        btnEnable.setOnClickListener(this)
        textSeekTrack = view.findViewById(R.id.textSeekTrack)
        textSeekMin = view.findViewById(R.id.textSeekMin)
        textTitleMin = view.findViewById(R.id.textTitleMin)
        textTitleTrack = view.findViewById(R.id.textTitleTrack)
        textTimerState = view.findViewById(R.id.textTimerState)
        textMinMax = view.findViewById(R.id.textMinMax)
        textTrackMax = view.findViewById(R.id.textTrackMax)

        seekTrack = view.findViewById(R.id.seekTrack)
        seekTrack.setOnSeekBarChangeListener(seekListener)
        // Upper limits for the choosable values are 40 tracks and 120 minutes. 120 minutes is
        // 7200000 ms, which fits the toInt in showRemaining.
        seekTrack.max = 40
        seekTrack.setOnTouchListener(SeekBarTouchListener())
        seekMin = view.findViewById(R.id.seekMin)
        seekMin.setOnSeekBarChangeListener(seekListener)
        seekMin.max = 120
        seekMin.setOnTouchListener(SeekBarTouchListener())
        refreshState()
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (rightButtonColored) {
            // Tints only while the button is not activated, matching applyEnabledState, which
            // removes the tint while a timer runs.
            if (!btnEnable.isActivated) {
                btnEnable.background.setColorFilter(colorFilter)
            }
        }
        if (coloredProgress) {
            AbsEqFragment.tintSeekBar(seekMin, colorFilter, coloredThumb)
            AbsEqFragment.tintSeekBar(seekTrack, colorFilter, coloredThumb)
        }
    }
}
