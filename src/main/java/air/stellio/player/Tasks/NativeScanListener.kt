package air.stellio.player.Tasks

/**
 * Callback interface used by the native scanner to report audio files,
 * cue sheets and playlists discovered during a scan.
 */
interface NativeScanListener {
    /**
     * Each file arrives as its folder and its name. The encoding codes say how each tag was read
     * (0 as is, 1 and 2 need a charset fix, see MediaScanner.convertByEncoding). Numeric fields are
     * Int; duration is in seconds, dateAdded is the file's modification time in seconds.
     */
    fun onGetAudio(parent: String, name: String, title: String, artist: String?, album: String?,
                   composer: String?, encodingTitle: Int, encodingArtist: Int,
                   encodingAlbum: Int, encodingComposer: Int, track: Int, duration: Int,
                   bitrate: Int, dateAdded: Int, year: Int)

    fun onGetCue(parent: String, name: String)

    fun onGetPls(parent: String, name: String)

    /**
     * Asked before a file's tags are read; modTime is its modification time in seconds.
     */
    fun needToProcessTrack(parent: String, name: String, modTime: Int): Boolean
}
