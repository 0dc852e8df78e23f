/*
 * Declares the events a player reports to its listeners: a track starting with its cover bitmap,
 * path and colors, position and state updates, play and pause, repeat, loop, shuffle and equalizer
 * changes, and teardown.
 */
package air.stellio.player.Services

import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Utils.ColorUtils
import android.graphics.Bitmap

interface PlayerCallback {

    fun onTrackStarted(track: AbsAudio, position: Int, playing: Boolean, duration: Int, cover: Bitmap?, coverPath: String?, colors: ColorUtils.CoverColors?)

    fun onTrackUpdated(
        track: AbsAudio,
        position: Int,
        duration: Int,
        playing: Boolean,
        adjustVolume: Boolean,
        updateOnly: Boolean
    )

    fun onPlayingChanged(playing: Boolean, track: AbsAudio?, adjustVolume: Boolean)

    fun onDestroy()

    fun onRepeatChanged(repeat: Boolean)

    fun onLoopChanged(loop: Loop)

    fun onShuffleChanged(shuffle: Boolean)

    fun onEqualizerChanged(isEnabled: Boolean, preAmp: Int, amp1: Int, amp2: Int, amp3: Int)
}
