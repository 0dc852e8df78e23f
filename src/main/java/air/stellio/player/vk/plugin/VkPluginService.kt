/*
 * Sends each newly started VK track to VkApi.broadcastVk while the broadcast setting is on and the
 * account has an access token. lastBroadcast stops the same track from being sent twice in a row.
 * Pausing or destroying the service clears it, so the same track is sent again once playback
 * starts anew. The other player callbacks do nothing.
 */
package air.stellio.player.vk.plugin

import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Services.PlayerCallback
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import android.graphics.Bitmap

/**
 * The VK plugin's part in playback: while the broadcast setting is on, each VK track that starts
 * is shown in the user's VK status.
 */
class VkPluginService : PlayerCallback {
    /**
     * The track last sent; null before any is sent and after a pause or destroy.
     */
    private var lastBroadcast: VkAudio? = null

    /**
     * Needs all of: a VK track, playback running, a track not equal to the last one sent, the
     * setting on and a token.
     */
    override fun onTrackStarted(track: AbsAudio, position: Int, playing: Boolean, duration: Int, cover: Bitmap?, coverPath: String?, colors: ColorUtils.CoverColors?) {
        if (track is VkAudio && playing && track != lastBroadcast && VkPluginHelper.isBroadcast &&
            VkAccount.getInstance().hasAccessToken) {
            // Set before the request starts, so a repeated start of the same track isn't sent
            // again.
            lastBroadcast = track
            VkApi.broadcastVk(track).subscribeEmpty()
        }
    }

    override fun onTrackUpdated(track: AbsAudio, position: Int, duration: Int, playing: Boolean, adjustVolume: Boolean, updateOnly: Boolean) {
    }

    override fun onPlayingChanged(playing: Boolean, track: AbsAudio?, adjustVolume: Boolean) {
        // Only a pause clears it, and resuming playback does not.
        if (!playing) lastBroadcast = null
    }

    override fun onDestroy() {
        lastBroadcast = null
    }

    override fun onRepeatChanged(repeat: Boolean) {
    }

    override fun onLoopChanged(loop: Loop) {
    }

    override fun onShuffleChanged(shuffle: Boolean) {
    }

    override fun onEqualizerChanged(isEnabled: Boolean, preAmp: Int, amp1: Int, amp2: Int, amp3: Int) {
    }
}
