/*
 * Broadcasts now-playing status to outside scrobbling apps when a track starts or playback is
 * paused or resumed. It does this only while the "scrobble" preference, read once at construction
 * or later changed through setScrobbleEnabled, is on. Each event sends two intents with different
 * action names and extra keys, both built from the same track title, album and artist.
 */
package air.stellio.player.Services

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Utils.ColorUtils
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap

class Scrobbler(private val context: Context, pref: SharedPreferences) : PlayerListener() {
    private var scrobbleEnabled = pref.getBoolean("scrobble", false)

    override fun onTrackStarted(
        track: AbsAudio,
        position: Int,
        playing: Boolean,
        duration: Int,
        cover: Bitmap?,
        coverPath: String?,
        colors: ColorUtils.CoverColors?
    ) {
        if (scrobbleEnabled) {
            sendScrobble(track, playing)
        }
    }

    fun setScrobbleEnabled(enabled: Boolean) {
        scrobbleEnabled = enabled
    }

    override fun onPlayingChanged(playing: Boolean, track: AbsAudio?, adjustVolume: Boolean) {
        if (scrobbleEnabled && track != null) {
            // A play or pause change is sent as a resume, so the second intent carries state 1
            // when playing and 2 when paused; a null track sends nothing.
            sendScrobble(track, playing, true)
        }
    }

    private fun sendScrobble(track: AbsAudio, playing: Boolean, resumed: Boolean = false) {
        if (!scrobbleEnabled) return

        val intent = Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
        intent.putExtra("playing", playing)
        intent.putExtra("track", track.title)
        intent.putExtra("album", track.album)
        intent.putExtra("artist", track.artist)
        // The length comes from the current player, not from the duration passed to
        // onTrackStarted.
        intent.putExtra("secs", PlayingService.player.duration)
        context.sendBroadcast(intent)

        val intent2 = Intent("com.adam.aslfms.notify.playstatechanged")
        // 0 a track starts, 1 it resumes, 2 it pauses
        intent2.putExtra("state", if (!playing) 2 else if (resumed) 1 else 0)
        intent2.putExtra("app-name", "Stellio")
        intent2.putExtra("app-package", context.packageName)
        intent2.putExtra("artist", track.artist)
        intent2.putExtra("album", track.album)
        intent2.putExtra("track", track.title)
        intent2.putExtra("duration", PlayingService.player.duration)
        context.sendBroadcast(intent2)
    }
}
