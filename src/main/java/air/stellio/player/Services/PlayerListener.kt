package air.stellio.player.Services

import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Utils.ColorUtils
import android.graphics.Bitmap

/**
 * Adapter over [PlayerCallback] for the listeners PlayingService keeps (media session, widgets,
 * scrobbler): each subclass overrides only the events it needs. Adds the events that only these
 * listeners take.
 */
abstract class PlayerListener : PlayerCallback {

    override fun onTrackStarted(track: AbsAudio, position: Int, playing: Boolean, duration: Int, cover: Bitmap?, coverPath: String?, colors: ColorUtils.CoverColors?) {}

    override fun onTrackUpdated(track: AbsAudio, position: Int, duration: Int, playing: Boolean, adjustVolume: Boolean, updateOnly: Boolean) {}

    override fun onPlayingChanged(playing: Boolean, track: AbsAudio?, adjustVolume: Boolean) {}

    override fun onDestroy() {}

    override fun onRepeatChanged(repeat: Boolean) {}

    override fun onLoopChanged(loop: Loop) {}

    override fun onShuffleChanged(shuffle: Boolean) {}

    override fun onEqualizerChanged(isEnabled: Boolean, preAmp: Int, amp1: Int, amp2: Int, amp3: Int) {}

    /** The track at the current position could not be opened (its file is gone or unreadable). */
    open fun onAudioMissing(audioDoesntExist: Boolean) {}

    /** The service has restored its queue and is ready; the argument tells whether it plays. */
    open fun onPlayerReady(isPlayerPlaying: Boolean) {}

    /** Progress of a network stream: buffering flag, position and duration in seconds, cache progress. */
    open fun onBufferingUpdate(isBuffering: Boolean, position: Int, duration: Int, cachedMax: Int, cached: Int) {}
}
