/*
 * Builds playlist list items from the playlists table and the per-playlist track tables, which are
 * named 'playlist<id>'. queryPlaylists selects playlist rows by title, and fromCursor reads id,
 * title and selected flag from each row. loadPlaylist then aggregates that playlist's own table
 * for counts and duration and attaches a lazy cover query. findPlaylist is the exact-title form of
 * loadPlaylists. bindState hands the id and selection flag on to a LocalState.
 */
package air.stellio.player.Datas.local

import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R

import android.database.Cursor
import android.database.SQLException

import androidx.annotation.AttrRes

import io.reactivex.Observable

class PlaylistData(
        title: String,
        trackCount: Int,
        @AttrRes iconRes: Int,
        duration: Int,
        albumCount: Int,
        albumUrls: Observable<Set<String>>,
        sourceId: Long,
        val selected: Boolean
) : ArtistItem(
        title = title,
        trackCount = trackCount,
        iconRes = iconRes,
        duration = duration,
        albumCount = albumCount,
        albumUrls = albumUrls.map { it.toList() },
        sourceId = sourceId
) {

    companion object {
        fun queryPlaylists(filter: String, limit: Int, exactly: Boolean = false): Cursor {
            // With exactly, "Road" matches only "Road", because the SQL is = and the argument gets
            // no wildcards. Otherwise the SQL is LIKE with "%Road%", which also matches "Road
            // Trip". Results come newest first by added_at.
            val op = if (exactly) "=" else "LIKE"
            val arg = if (exactly) filter else "%$filter%"
            return playlistDB.db.rawQuery("SELECT * FROM playlists WHERE playlist $op ? ORDER BY added_at DESC" + LocalDataItem.limitClause(limit), arrayOf(arg))
        }

        private fun getCoverUrls(id: Long, limit: Int): Observable<Set<String>> =
                loadAlbumCovers(limit) {
                    // The id is a Long, so it forms a table name such as 'playlist12' and passes
                    // no argument to bind.
                    playlistDB.db.rawQuery("select album,artist,title,_data from " +
                            "'playlist$id'", null)
                }

        private fun loadPlaylist(id: Long, title: String, selected: Boolean, limit: Int): PlaylistData {
            var e: SQLException? = null
            return try {
                // An aggregate without GROUP BY returns one row even for an empty table, so
                // moveToFirst lands on a row. Index 0 is distinct albums, 1 is track count and 2
                // is duration.
                playlistDB.db.rawQuery(
                        "select count(DISTINCT album),count(_data),sum(duration) " +
                                "from " + "'playlist$id'" + " limit 1", null)
                        .use { cursor ->
                            cursor.moveToFirst()
                            PlaylistData(
                                    title = title,
                                    trackCount = cursor.getInt(1),
                                    iconRes = R.attr.list_search_icon_playlist_default,
                                    duration = cursor.getInt(2),
                                    albumCount = cursor.getInt(0),
                                    albumUrls = getCoverUrls(id, limit),
                                    sourceId = id,
                                    selected = selected
                            )
                        }
            } catch (e1: SQLException) {
                // The playlist table could not be read: return an empty item whose covers report the error
                e = e1
                // Such an item reports zero tracks, is always unselected, and its covers
                // observable signals the caught exception to its subscriber.
                PlaylistData(
                        title = title,
                        trackCount = 0,
                        iconRes = R.attr.list_search_icon_playlist_default,
                        duration = 0,
                        albumCount = 0,
                        albumUrls = Observable.error<Set<String>>(e),
                        sourceId = id,
                        selected = false
                )
            }
        }

        fun loadPlaylists(filter: String?, limit: Int, coverLimit: Int, exactly: Boolean = false): List<PlaylistData> =
                queryPlaylists(filter ?: "", limit, exactly).use { cursor ->
                    ArrayList<PlaylistData>(cursor.count).apply {
                        // fromCursor never returns null in this code, so every playlist row
                        // becomes an item, even one whose table failed.
                        if (cursor.moveToFirst()) {
                            do {
                                fromCursor(cursor, coverLimit)
                                        ?.let { add(it) }
                            } while (cursor.moveToNext())
                        }
                    }
                }

        fun findPlaylist(title: String, limit: Int = 4): PlaylistData? {
            // Passes exactly = true and a row limit of 1, and limit here is the cover limit, 4
            // unless set.
            return loadPlaylists(title, 1, limit, true).firstOrNull()
        }

        fun fromCursor(c: Cursor, limit: Int): PlaylistData? {
            // Relies on the column order of SELECT * on playlists: 0 id, 1 title, 2 a flag that
            // counts as selected only when it equals 1.
            return loadPlaylist(
                    c.getLong(0),
                    c.getString(1),
                    c.getInt(2) == 1,
                    limit)
        }
    }

    /**
     * Titles of the playlist's tracks in table order, read off the main thread by the subscriber.
     */
    fun getTrackNames(): Observable<List<String>> = Observable.fromCallable {
        // fromCallable runs the query on each subscription, not when this method is called.
        playlistDB.db.rawQuery("select title from 'playlist$sourceId'", null).use { cursor ->
            ArrayList<String>(cursor.count).apply {
                // A fresh cursor sits before the first row, so moveToNext alone walks all rows and
                // adds nothing when the table is empty.
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }
    }

    override fun bindState(originalState: AbsState<*>) {
        super.bindState(originalState)
        (originalState as LocalState).apply {
            // The state's path carries the playlist id as text, and addValue encodes selected as 1
            // or 0.
            path = sourceId.toString()
            addValue = if (selected) 1 else 0
        }
    }
}
