package air.stellio.player.menu

import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

/**
 * Ids must stay distinct. LocalMenuPlugin.getStateMenuId maps them to menu items.
 */
interface LocalSection {
    /**
     * The sections by what they show: the tracks of one album, artist, genre, playlist,
     * playlist file or folder, all tracks, or the lists of albums, artists, genres and
     * playlists.
     */
    object DEFAULT {
        fun allSongs() = LocalSection.allTracks
        fun album() = LocalSection.albumInner
        fun artist() = LocalSection.artistInner
        fun playlistFile() = LocalSection.plsFileInner
        fun genre() = LocalSection.genreInner
        fun playlist() = LocalSection.playlistInner
        fun folderFile() = LocalSection.folders
        fun folderPath() = LocalSection.entryFolder
        fun albums() = LocalSection.album
        fun artists() = LocalSection.artist
        fun playlists() = LocalSection.playlist
        fun genres() = LocalSection.genre

        /** The section's name shown under a list's title; ids of no section give "". */
        fun getSubtitleOf(itemId: Int): String = when (itemId) {
            allTracks -> ResourcesHelper.getString(R.string.all_songs)
            albumInner, album -> ResourcesHelper.getString(R.string.albums)
            artistInner, artist -> ResourcesHelper.getString(R.string.artists)
            genreInner, genre -> ResourcesHelper.getString(R.string.genres)
            plsFileInner, playlistInner, playlist -> ResourcesHelper.getString(R.string.Playlists)
            folders, entryFolder -> ResourcesHelper.getString(R.string.folders)
            else -> ""
        }
    }

    /** The section whose sort preference the folder track lists follow. */
    object CategoryIds {
        fun sortKey() = LocalSection.folders
    }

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
