package air.stellio.player.Helpers

interface PlayerControls {
    fun isReady(): Boolean
    val volume: Double
    val position: Int
    val isShuffling: Boolean

    val isPlaying: Boolean

    fun seekTo(seconds: Int)

    fun next()

    fun previous()

    fun setChannel(channel: Channel)

    fun stop()

    fun setVolume(volumeL: Double)

    fun setEqualizer(
            preset: Int,
            enabled: Boolean,
            lowerEqualizer: Int,
            upperEqualizer: Int,
            virtualize: Boolean,
            virtualizeSound: Boolean
    )
}
