package air.stellio.player.Helpers

interface PlayerControls {
    val isReady: Boolean
    val volume: Double
    val position: Int
    val isShuffling: Boolean

    fun isPlaying(): Boolean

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
