/*
 * Declares what a playback engine exposes: starting, freeing, seeking and pausing a stream,
 * choosing a channel, and reading the position and length in seconds.
 */
package air.stellio.player.Helpers

interface PlayerControls {
    fun playStream(): Boolean
    val positionSeconds: Double
    val lengthSeconds: Int
    val isReleased: Boolean

    val isPlaying: Boolean

    fun seekTo(seconds: Int)

    fun markPaused()

    fun freeStream()

    fun setChannel(channel: Channel)

    fun notifyEnded()

    fun setPositionSeconds(seconds: Double)

    fun start(
            volume: Int,
            shouldFade: Boolean,
            startPosition: Int,
            finalPosition: Int,
            shouldSeekToZeroWithoutFade: Boolean,
            isUserAction: Boolean
    )
}
