package air.stellio.player.menu

/**
 * Ids must stay distinct. LocalMenuPlugin.getStateMenuId maps them to menu items.
 */
interface LocalSection {
    // Ids of the local library sections
    companion object {
        val allTracks = 0
        val albumInner = 1
        val artistInner = 2
        val plsFileInner = 3
        val genreInner = 4
        val playlistInner = 5
        val folders = 6
        val entryFolder = 7
        val album = 8
        val artist = 9
        val playlist = 10
        val genre = 11

        /**
         * Unknown ids fall back to their number, for example 12 gives "12".
         */
        fun nameOf(id: Int) = when(id) {
            allTracks -> "AllTracks"
            albumInner -> "AlbumInner"
            artistInner -> "ArtistInner"
            plsFileInner -> "PlsFileInner"
            genreInner -> "GenreInner"
            playlistInner -> "PlaylistInner"
            folders -> "Folders"
            entryFolder -> "EntryFolder"
            album -> "Album"
            artist -> "Artist"
            playlist -> "Playlist"
            genre -> "Genre"
            else -> id.toString()
        }
    }
}
