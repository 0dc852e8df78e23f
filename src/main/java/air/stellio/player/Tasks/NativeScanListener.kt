package air.stellio.player.Tasks

/**
 * Callback interface used by the native scanner to report audio files,
 * cue sheets and playlists discovered during a scan.
 */
interface NativeScanListener {
    /**
     * Every field arrives non-null. The numeric fields, size included, are Int and cannot exceed
     * Int.MAX_VALUE.
     */
    fun onGetAudio(path: String, title: String, album: String, artist: String, genre: String, cover: String, bitrate: Int, duration: Int, channels: Int, flags: Int, track: Int, disc: Int, year: Int, dateAdded: Int, size: Int)

    fun onGetCue(path: String, contents: String)

    fun onGetPls(path: String, contents: String)

    fun needToProcessTrack(path: String, title: String, size: Int): Boolean
}
