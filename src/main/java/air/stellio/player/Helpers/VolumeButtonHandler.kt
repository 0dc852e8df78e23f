/*
 * Handles hardware volume keys in two modes chosen by the onlongvolume preference. With it off,
 * onKeyDown steps STREAM_MUSIC at once and sets handled, so the release only clears the flag. With
 * it on, onKeyDown only starts tracking; if onKeyPressed is then called, the callbacks get
 * onVolumeUp or onVolumeDown and the release does nothing more, otherwise the release performs the
 * single step. The handled flag carries this decision from the press to the release.
 */
package air.stellio.player.Helpers

import air.stellio.player.App

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent

class VolumeButtonHandler(private val callbacks: VolumeCallbacks, context: Context) {

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * True when the current press has already been acted on, so the next volume-key release only
     * resets it instead of adjusting again.
     */
    private var handled: Boolean = false

    /**
     * Read from preferences on every access, so a change takes effect at the next key down.
     */
    private val isLongVolumeEnabled: Boolean
        get() = App.pref.getBoolean("onlongvolume", false)

    interface VolumeCallbacks {
        fun onVolumeDown()
        fun onVolumeUp()
        fun onVolumeChanged(volume:Int)
    }

    /**
     * Marks the press as handled before forwarding it, so the later release leaves the stream
     * volume alone.
     */
    fun onKeyPressed(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                handled = true
                callbacks.onVolumeDown()
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                handled = true
                callbacks.onVolumeUp()
                true
            }
            else -> false
        }
    }

    fun onKeyReleased(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (!handled) {
                    adjustVolume(AudioManager.ADJUST_LOWER)
                } else {
                    handled = false
                }
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (!handled) {
                    adjustVolume(AudioManager.ADJUST_RAISE)
                } else {
                    handled = false
                }
                true
            }
            else -> false
        }
    }

    /**
     * Volume keys return true in both modes, so the event is consumed and the stream is not
     * changed a second time by the default handling.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (isLongVolumeEnabled) {
                    event.startTracking()
                } else {
                    adjustVolume(AudioManager.ADJUST_LOWER)
                    handled = true
                }
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (isLongVolumeEnabled) {
                    event.startTracking()
                } else {
                    adjustVolume(AudioManager.ADJUST_RAISE)
                    handled = true
                }
                true
            }
            else -> false
        }
    }

    /**
     * Steps STREAM_MUSIC by one notch with the system volume UI shown; a SecurityException is
     * logged and onVolumeChanged is skipped.
     */
    private fun adjustVolume(direction: Int) {
        try {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction,
                AudioManager.FLAG_SHOW_UI
            )
            // Passes the ADJUST_ direction constant, not the resulting level.
            callbacks.onVolumeChanged(direction)
        } catch (e: SecurityException) {
            AppLogger.logException(e)
        }
    }

}
