/*
 * Moves the saved local playback state to the neighbouring artist, album, genre, folder or
 * playlist, and returns that item's tracks as the next list to play. The constructor rejects the
 * saved state unless its plugin id matches the active plugin. getNextList then calls loadNextItem,
 * which picks a cursor-walking, folder or playlist helper by the saved item kind; that helper
 * rewrites title, path or addValue on the shared LocalState. When a helper runs past the end and
 * restarts from the other end, it sets wrapped, so callers can choose to stop instead of looping.
 */
package air.stellio.player.Services

import air.stellio.player.App
import air.stellio.player.Datas.local.AlbumItem
import air.stellio.player.Datas.local.ArtistItem
import air.stellio.player.Datas.local.GenreData
import air.stellio.player.Datas.local.LocalAlbum
import air.stellio.player.Datas.local.PlaylistData
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.menu.LocalSection
import android.database.Cursor

class NextListGetter(private val forward: Boolean, private val stopWhenWrapped: Boolean) {
    companion object {

        /**
         * getNextList loops over 0..maxAttempts inclusive, so the value 2 allows three
         * neighbouring items to be loaded before it gives up.
         */
        private var maxAttempts = 2
    }

    private val localState: LocalState = LocalState(App.pref)
    /**
     * Set by the helpers when the search restarts from the first item in the walking direction; it
     * is never cleared, so it stays true for the rest of this instance.
     */
    private var wrapped = false

    init {
        if (AbsState.getActivePluginId() != localState.pluginId) {
            throw IllegalStateException(
                    "onChangeTrackNextMode savedItemPhone = ${localState.itemId} " +
                            "lastSavedSection = ${AbsState.getActivePluginId()}"
            )
        }
        localState.queueModified = 0
    }

    /**
     * Returns false for item kinds not listed below, or when a helper cannot find the current
     * item; otherwise localState now points at the neighbour.
     */
    private fun loadNextItem(): Boolean = when (localState.itemId) {
        LocalSection.DEFAULT.artist() -> loadCursorItem({
            ArtistItem.queryArtists("artist", "", 0)
        })
        // Album rows carry the album name in column 0 and concatenated artists in column 1, and
        // both must match. When the state came from an artist, path is used as the selection; when
        // it came from a genre, param is used as the selection arguments on the composer column.
        // The sortAlbums_top_check preference flips the walking direction.
        LocalSection.DEFAULT.album() -> loadCursorItem({
            AlbumItem.AlbumQueries.queryAlbumRows(
                    null,
                    "album,IFNULL(GROUP_CONCAT(artist, '_ARTIST_DIVIDER_'), '')",
                    limit = 0,
                    selection = if (localState.addValue == LocalSection.DEFAULT.artist())
                        localState.path
                    else
                        null,
                    selectionArgs = if (localState.addValue == LocalSection.DEFAULT.genre())
                        localState.param
                    else
                        null,
                    column = if (localState.addValue == LocalSection.DEFAULT.genre())
                        "composer"
                    else
                        null,
                    singleAlbumsSetting =
                    if (localState.addValue == LocalSection.DEFAULT.artist())
                        true
                    else
                        null
            )
        },
                true,
                App.pref.getBoolean("sortAlbums_top_check", false),
                { columnIndex: Int, value: String? ->
                    if (columnIndex != 0 && value != null)
                        // Column 1 is normalised before comparing, e.g.
                        // "B_ARTIST_DIVIDER_A_ARTIST_DIVIDER_B" goes to joinArtists as [A, B].
                        AlbumItem.joinArtists(value.split("_ARTIST_DIVIDER_").distinct().sorted())
                    else value
                })
        LocalSection.DEFAULT.genre() -> loadCursorItem({
            GenreData.rawQueryGenres("", "composer", 0)
        })
        LocalSection.folders, LocalSection.entryFolder -> nextFromFolder()
        LocalSection.DEFAULT.playlist() -> nextFromPlaylist()
        else -> false
    }

    /**
     * Finds the current folder's parent, lists its children with !forward as the order flag, and
     * returns the first sibling after the current folder that has tracks. Example: with siblings
     * A, B and C, current B, and C empty, the first pass fails and the second pass picks A.
     */
    private fun nextFromFolder(): Boolean {
        if (localState.path == null) {
            return false
        }
        val currentPath = playlistDB.findFolder(localState.path!!)?.parentPath ?: return false
        val folders = playlistDB.getChildFolders(currentPath, !forward)
        var lookingForNext = false
        folders.forEach {
            val path = it.path
            if (lookingForNext) {
                if (playlistDB.countTracksInFolder(path) > 0) {
                    localState.path = path
                    if (localState.itemId == LocalSection.entryFolder) {
                        localState.title = it.name
                    }
                    return true
                }
            } else {
                lookingForNext = localState.path == path
            }
        }
        // Set even when nothing is found. If the current path is not among the siblings,
        // lookingForNext stays false and the method returns false.
        wrapped = true
        if (lookingForNext) {
            // This second pass can return the current folder itself if it is the only sibling with
            // tracks.
            folders.forEach {
                val path = it.path
                val tracksCount = playlistDB.countTracksInFolder(path)
                AppLogger.logDebug("loop: iterate over next folder from start path = $path count = $tracksCount")
                if (tracksCount > 0) {
                    localState.path = path
                    if (localState.itemId == LocalSection.entryFolder) {
                        localState.title = it.name
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * path holds the playlist id as a decimal string, which is compared with each row's albumId.
     */
    private fun nextFromPlaylist(): Boolean {
        if (localState.itemId == LocalSection.DEFAULT.playlist() &&
                localState.path.isNullOrEmpty()) {
            return false
        }
        val cursorNavigator = CursorNavigators.create(forward)
        val c = PlaylistData.queryPlaylists("", 0)
        c.use { cursor ->
            if (cursorNavigator.moveToStart(cursor)) {
                do {
                    val album = LocalAlbum.fromCursor(cursor)
                    if (localState.path!!.toLong() == album.albumId) {
                        // If there is no next row, the cursor goes back to the first row in the
                        // walking direction before that row is applied.
                        if (!cursorNavigator.advance(cursor)) {
                            cursorNavigator.moveToStart(cursor)
                            wrapped = true
                        }
                        applyItemState(LocalAlbum.fromCursor(cursor))
                        return true
                    }
                } while (cursorNavigator.advance(cursor))
                return false
            }
        }
        return false
    }

    @Throws(NextListException::class)
    fun getNextList(): NextList {
        var audios: AbsAudios<*>? = null
        // Each pass moves one item further, skipping neighbours whose track list is empty. The
        // third empty list ends the loop with TooManyAttemptsException.
        for (i in 0..maxAttempts) {
            if (!loadNextItem())
                throw NextListException(NextListException.Reason.GettingDataException)
            // Checked after the load, so a caller that asked to stop at the end gets
            // StoppedException instead of the wrapped item.
            if (stopWhenWrapped && wrapped)
                throw NextListException(NextListException.Reason.StoppedException)
            audios = localState.currentAudioList
            if (audios.size() == 0) {
                if (i == maxAttempts) {
                    throw NextListException(
                            NextListException.Reason.TooManyAttemptsException)
                }
            } else {
                break
            }
        }
        if (audios == null || audios.size() == 0) {
            throw NextListException(NextListException.Reason.GettingDataException)
        }
        val newFilePos: Int
        // Going backward starts at the last track of the new list, e.g. position 9 for ten tracks.
        if (!forward) {
            newFilePos = audios.size() - 1
        } else {
            newFilePos = 0
        }
        return NextList(newFilePos, audios, localState)
    }

    /**
     * Walks the cursor to the row whose column 0 equals title (and whose column 1 equals path when
     * useArtistName is set), steps one row further (wrapping to the first row), and stores that
     * row's values. Returns false when title is null, the cursor is empty or no row matches. The
     * cursor is closed on every path.
     */
    private fun loadCursorItem(
            cursorProvider: () -> Cursor,
            useArtistName: Boolean = false,
            useReverseOrder: Boolean = false,
            customConverter: ((columnIndex: Int, value: String?) -> String?)? = null): Boolean {
        if (localState.title == null) {
            return false
        }
        val c = cursorProvider()
        val cursorNavigator = CursorNavigators.create(if (useReverseOrder) !forward else forward)

        // The converted value is used both for matching and for storing, so the saved path stays
        // in the normalised form.
        fun Cursor.convertString(index: Int) = customConverter?.invoke(index, getString(index))
                ?: getString(index)

        if (cursorNavigator.moveToStart(c)) {
            do {
                if (localState.title == c.convertString(0)) {
                    if (!useArtistName || localState.path == c.convertString(1)) {
                        if (!cursorNavigator.advance(c)) {
                            cursorNavigator.moveToStart(c)
                            wrapped = true
                            localState.title = c.convertString(0)
                            if (useArtistName) {
                                localState.path = c.convertString(1)
                            }
                        } else {
                            localState.title = c.convertString(0)
                            if (useArtistName) {
                                localState.path = c.convertString(1)
                            }
                        }
                        c.close()
                        return true
                    }
                }
            } while (cursorNavigator.advance(c))
        }
        c.close()
        return false
    }

    private fun applyItemState(album: LocalAlbum) {
        localState.title = album.title
        // addValue records whether the album is a compilation: 1 for a compilation, 0 otherwise.
        localState.addValue = if (album.isCompilation) 1 else 0
        localState.path = album.albumId.toString()
    }

    open class IndexHolder(val index: Int)

    /**
     * Holds the starting track position, the list, and the rewritten state the caller can keep.
     */
    class NextList(index: Int, val audios: AbsAudios<*>,
                   val localStateData: LocalState) : IndexHolder(index)

    /**
     * This class never raises Unknown.
     */
    class NextListException(val reason: Reason) : Exception() {
        enum class Reason {
            StoppedException,
            GettingDataException,
            TooManyAttemptsException,
            Unknown
        }
    }
}
