package air.stellio.player.Helpers

import kotlin.Pair

/**
 * What a channel tells the controller of its stream: pauses, plays, ends, frees and fades out, and
 * the parameters it starts with through saveAfterInitParam.
 */
interface PlaybackController {
    fun onPauseChannel()

    fun onChannelEnded()

    fun onPlayChannel()

    fun onFreeChannel()

    fun onFadeOut()

    fun seekTo(pos: Int)

    fun getDownloadProgress(): Int

    fun getLength(): Pair<Long, Double>

    fun attachChannel(channel: PlayerControls)

    fun saveAfterInitParam(
            crossfadeLength: Int,
            setUpEffects: Boolean,
            startTime: Int,
            endTime: Int,
            syncGapless: Boolean,
            skipEffects: Boolean
    )
}
