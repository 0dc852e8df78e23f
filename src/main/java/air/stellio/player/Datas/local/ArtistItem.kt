/*
 * Builds artist list items from the alltracks table, each carrying its duration, track and album
 * counts and a deferred stream of cover paths. queryArtistCursor selects one grouped row per
 * artist, and fromCursor turns that row into an item. fromCursor runs the album count query right
 * away, but loadCovers only queries albums and tracks when its Observable is subscribed. Cover
 * search first tries one track path per album, then falls back to individual tracks when too few
 * covers exist on disk.
 */
package air.stellio.player.Datas.local

import air.stellio.player.App
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.artistOrUnknown
import air.stellio.player.Utils.formatDurationShort
import air.stellio.player.Utils.isPlaceholder
import air.stellio.player.Utils.isUnknownTag
import air.stellio.player.menu.LocalSection

import android.database.Cursor
import android.net.Uri

import io.reactivex.Observable

import java.io.File
import java.util.ArrayList
import java.util.HashSet

open class ArtistItem(
        title: String,
        trackCount: Int,
        iconRes: Int,
        private val duration: Int,
        val albumCount: Int,
        val albumUrls: Observable<List<String>>,
        val sourceId: Long
) : LocalDataItem(title, trackCount, iconRes) {

    /**
     * Emits the first entry of each non-empty list; for lists from loadCovers this is the smallest
     * sorted path or the "#empty_track" entry.
     */
    override val coverUrlObservable: Observable<String>?
        get() = albumUrls.filter { it.isNotEmpty() }.map { it[0] }

    /**
     * A value of -1 for albumCount hides this text by returning null.
     */
    override val cover: String?
        get() = if (albumCount == -1) {
            null
        } else {
            ResourcesHelper.getString(R.string.albums) + ": " + albumCount
        }

    /**
     * A value of -1 for trackCount hides this line, for example "Tracks: 12 — " followed by the
     * short duration.
     */
    override val thumbnail: String?
        get() = if (trackCount == -1) {
            null
        } else {
            ResourcesHelper.getString(R.string.tracks) +
                    ": " + trackCount + " — " + durationText
        }

    override val query: String
        get() = title.artistOrUnknown()

    val durationText: String
        get() = formatDurationShort(duration)

    companion object {
        // Grouping on lower(trim(...)) of album and artist yields one row per album regardless of
        // case or spacing. The artist match ignores case, albums stored as "null" or blank are
        // excluded, and _data supplies one sample track path per album.
        private fun queryAlbums(artist: String?) = playlistDB.db.rawQuery(
            "SELECT album, _data FROM alltracks GROUP BY lower(trim(album)), lower(trim(artist)) " +
                    "HAVING artist = ? COLLATE NOCASE AND album != ? AND album != ?",
            arrayOf(artist, "null", ""))

        private fun queryTracks(artist: String?) = playlistDB.db.rawQuery(
            "SELECT album, title, _data FROM alltracks WHERE artist = ?",
            arrayOf(artist))

        // The number of grouped album rows for this artist; the cursor is closed after counting.
        fun countAlbums(artist: String) = queryAlbums(artist).use { it.count }

        // Columns must follow queryArtistCursor: 0 artist, 1 summed duration, 2 track count, 3
        // _id. Each call runs a synchronous album count query.
        fun fromCursor(c: Cursor, coverSize: Int, vkMode: Boolean = false): ArtistItem {
            val artist = c.getString(0)
            return ArtistItem(
                artist,
                c.getInt(2),
                R.attr.list_search_icon_artist_default,
                c.getInt(1),
                countAlbums(artist),
                loadCovers(artist, coverSize, vkMode),
                c.getLong(3)
            )
        }

        // selection is placed into the statement text, while filter is bound as a %filter% LIKE
        // pattern, so "ab" matches any artist containing "ab". The limit comes from
        // limitClause(extra).
        fun queryArtists(selection: String, filter: String, extra: Int) = playlistDB.db.rawQuery(
            "select $selection from alltracks group by lower(trim(artist)) " +
                    "having artist LIKE ? ORDER BY artist COLLATE NOCASE ASC" +
                    LocalDataItem.limitClause(extra), arrayOf("%$filter%"))

        fun queryArtistCursor(filter: String?, count: Int) = queryArtists(
            "artist, sum(duration),count(artist), _id",
            filter ?: "",
            count)

        // Every item is built with vkMode true, which loadCovers receives as forceUseMediaStore.
        fun queryArtistItems(filter: String?, coverSize: Int, count: Int): List<ArtistItem> {
            return queryArtistCursor(filter, count).use { cursor ->
                val items = ArrayList<ArtistItem>(cursor.count)
                if (cursor.moveToFirst()) {
                    do {
                        val item = fromCursor(cursor, coverSize, true)
                        if (item != null) {
                            items.add(item)
                        }
                    } while (cursor.moveToNext())
                }
                items
            }
        }

        /**
         *  Returns up to $count URLs of album arts representing the artist, sorted,
         *  or a single "#empty_track" entry when no existing cover was found
         *  (in case $count is non-zero)
         */
        private fun loadCovers(
            artist: String?,
            count: Int,
            forceUseMediaStore: Boolean
        ): Observable<List<String>> {
            // With zero requested no query runs and no "#empty_track" entry is added.
            if (count == 0) {
                return Observable.just(emptyList())
            }
            return Observable.fromCallable<List<String>> {
                val result = ArrayList<String>(count)
                // Records every album seen in the first pass so that the track pass can skip
                // albums already tried.
                val albums = HashSet<String?>()
                queryAlbums(artist).use {
                    if (it.moveToFirst()) {
                        do {
                            val album = it.getString(0)
                            val sampleTrackPath = it.getString(1)
                            // Unknown-tag albums are skipped before being recorded, so their
                            // tracks stay eligible in the second pass.
                            if (album.isUnknownTag) {
                                continue
                            }
                            val path = CoverUtils.getCoverPath(
                                artist = artist,
                                albumCover = null,
                                album = album,
                                currentPath = sampleTrackPath,
                                listSize = when {
                                    // listSize is 1 when forced; otherwise it is 0 for the first
                                    // cover and 2 once one cover is already in the result.
                                    forceUseMediaStore -> 1
                                    result.size >= 1 -> 2
                                    else -> 0
                                }
                            )
                            if (!path.isPlaceholder()) {
                                // Two albums can resolve to the same cover file, so duplicates are
                                // rejected to keep entries distinct.
                                if (File(Uri.parse(path).path).exists()
                                        && path !in result) {
                                    result.add(path!!)
                                    if (result.size >= count) {
                                        break
                                    }
                                }
                            }
                            // A break only happens once the result is full, so every album visited
                            // without filling the result is recorded here.
                            albums += album
                        } while (it.moveToNext())
                    }
                }
                // The track pass runs only when the album pass found fewer than count covers.
                if (result.size < count) {
                    queryTracks(artist).use {
                        if (it.moveToFirst()) {
                            do {
                                val album = it.getString(0)
                                // While the result is still empty, every track is tried, including
                                // tracks from albums already visited. After that, only tracks from
                                // unvisited albums are tried.
                                if (album !in albums || result.isEmpty()) {
                                    val track = it.getString(1)
                                    val currentPath = it.getString(2)
                                    val path = CoverUtils.getCoverPath(
                                        artist = artist,
                                        albumCover = track,
                                        album = album,
                                        currentPath = currentPath,
                                        listSize = when {
                                            forceUseMediaStore -> 1
                                            result.size >= 1 -> 2
                                            else -> 0
                                        }
                                    )
                                    if (!path.isPlaceholder() && path !in result) {
                                        if (File(Uri.parse(path).path).exists()) {
                                            result.add(path!!)
                                            if (result.size >= count) {
                                                break
                                            }
                                        }
                                    }
                                }
                            } while (it.moveToNext())
                        }
                    }
                }
                // Callers always get at least one entry when count is non-zero.
                if (result.size == 0) {
                    // No cover found
                    result += "#empty_track"
                } else {
                    // Sorting fixes the order, so coverUrlObservable's first element is the same
                    // for the same set of found paths.
                    result.sort()
                }
                return@fromCallable result
            }
        }

        // Filters tracks by artist ignoring case and orders them by the saved sort order for the
        // artist section. The sortArtist_check preference goes to listFromCursor, and the cursor
        // is closed after the list is built.
        fun getArtistTracks(artist: String): ArrayList<LocalAudio> {
            val c = playlistDB.db.query("alltracks", PlaylistDB.allColumns, "artist COLLATE NOCASE = ?", arrayOf(artist),
                null, null, LocalDataItem.getSortOrderForTracks(App.pref, LocalSection.artistInner))
            return LocalAudio.listFromCursor(c, App.pref.getBoolean("sortArtist_check", false)).also { c.close() }
        }
    }


}
