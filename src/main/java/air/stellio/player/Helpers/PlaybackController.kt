package air.stellio.player.Helpers

import kotlin.Pair

/**
 * Common transport contract for players. Implementations are given state changes through
 * updateState.
 */
interface PlaybackController {
    fun play()

    fun pause()

    fun stop()

    fun next()

    fun previous()

    fun seekTo(pos: Int)

    fun getPosition(): Int

    fun getProgress(): Pair<Long, Double>

    fun setPlaylist(playerControls: PlayerControls)

    fun updateState(
            state: Int,
            song: Boolean,
            what: Int,
            progress: Int,
            livestream: Boolean,
            currentPlayer: Boolean
    )
}
