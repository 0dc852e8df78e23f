/*
 * Drives music volume from two touch buttons and an optional seek bar. A press on imageVolumePlus
 * or imageVolumeMinus released before the long-press timeout changes STREAM_MUSIC by one step on
 * release; holding it longer starts a handler loop that steps every repeatInterval ms until the
 * limit is reached. The seek bar works on a 0..maxProgress scale mapped linearly to 0..maxVolume
 * in both directions. The touch listener and its handler share the handled flag to tell a tap from
 * a held press.
 */
package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.Views.SeekableView

import android.content.Context
import android.graphics.ColorFilter
import android.media.AudioManager
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class VolumeController(
    root: View,
    context: Context,
    private val seekView: SeekableView?
) {

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Assigned in init, before the first setProgress call, which divides by it.
     */
    private val maxVolume: Int

    /**
     * Seek bar resolution. With maxVolume 15, progress 500 maps to 500*15/1000 = 7, and volume 7
     * maps back to 7000/15 = 466 after integer division.
     */
    private val maxProgress: Int = 1000

    private val seekCallbacks = object : SeekableView.SeekableViewCallbacks {
        override fun onStartTracking(seekableView: SeekableView) {

        }

        override fun onStopTracking(seekableView: SeekableView) {

        }

        override fun onProgressChanged(
            seekableView: SeekableView,
            progress: Int,
            fromUser: Boolean
        ) {
            if (fromUser) {
                try {
                    val progress2 = (progress * maxVolume / maxProgress)
                    // Many progress values map to the same step, so the stream is set only when
                    // the step actually changes; flag 0 shows no system UI.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != progress2) {
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            progress2,
                            0
                        )
                    }
                } catch (e: SecurityException) {
                    AppLogger.logException(e)
                }

            }
        }
    }

    /**
     * Returning true for every event keeps this view receiving the gesture through to ACTION_UP or
     * ACTION_CANCEL.
     */
    private val touchListener = object : View.OnTouchListener {
        // Set by the handler once a repeat has fired, so ACTION_UP does not add one more step.
        private var handled: Boolean = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    // The first repeat fires only after the system long-press timeout; an earlier
                    // release cancels it.
                    handler.sendEmptyMessageDelayed(
                        if (isVolumePlus(v)) upWhat else downWhat,
                        longPressTimeout.toLong()
                    )
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    // Passing null removes every pending message on this handler, stopping the
                    // repeat loop for both directions.
                    handler.removeCallbacksAndMessages(null)
                    if (!handled) {
                        try {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                if (isVolumePlus(v)) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                                0
                            )
                        } catch (e: SecurityException) {
                            AppLogger.logException(e)
                        }

                    }
                    // Reset so that the next press starts as a tap.
                    handled = false
                }
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    handler.removeCallbacksAndMessages(null)
                    handled = false
                }
            }
            return true
        }

        private fun isVolumePlus(view: View): Boolean {
            return view.id == R.id.imageVolumePlus
        }

        // Repeats the volume step while a volume button is held down
        private val handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == upWhat) {
                    handled = true
                    // Stops rescheduling once the stream reaches its maximum, which ends the loop.
                    if (volume < maxVolume) {
                        try {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE,
                                0
                            )
                            // The next step is scheduled only after a successful adjustment, so a
                            // SecurityException also ends the loop.
                            sendEmptyMessageDelayed(msg.what, repeatInterval.toLong())
                        } catch (e: SecurityException) {
                            AppLogger.logException(e)
                        }

                    }
                } else if (msg.what == downWhat) {
                    handled = true
                    // Stops rescheduling at volume 0, which ends the loop.
                    if (volume != 0) {
                        try {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER,
                                0
                            )
                            sendEmptyMessageDelayed(msg.what, repeatInterval.toLong())
                        } catch (e: SecurityException) {
                            AppLogger.logException(e)
                        }

                    }
                }
            }
        }
    }

    init {
        root.findViewById<View>(R.id.imageVolumePlus)?.setOnTouchListener(touchListener)
        root.findViewById<View>(R.id.imageVolumeMinus)?.setOnTouchListener(touchListener)

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        if (seekView != null) {
            seekView.setMaxProgress(maxProgress)
            // Moves the bar to the current stream volume before the callbacks are attached, so
            // this initial setProgress does not reach onProgressChanged through them.
            setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            seekView.setSeekableViewCallbacks(seekCallbacks)
        }
    }

    /**
     * Read live from AudioManager on each access, so the handler loop sees changes made elsewhere.
     */
    val volume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * Re-reads the stream volume and moves the bar; does nothing when there is no seek view.
     */
    fun updateProgress() {
        if (seekView != null)
            setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    /**
     * Requires a seek view; the current theme color is passed together with the filter.
     */
    fun applyColorFilter(colorFilter: ColorFilter) {
        seekView!!.setColorFilter(AbsMainActivity.currentColor, colorFilter)
    }

    /**
     * Callers call this only after checking that seekView is not null.
     */
    private fun setProgress(progress: Int) {
        seekView!!.setProgress(progress * maxProgress / maxVolume)
    }

    companion object {
        /**
         * Message codes that tell the handler which direction to repeat; they only need to differ
         * from each other.
         */
        private var upWhat = 928
        private var downWhat = 289
        /**
         * Milliseconds between repeated steps while a button is held.
         */
        private var repeatInterval = 100

        private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
    }

}
