/*
 * Turns rows of the local alltracks table into album entries and fetches the tracks of a single
 * album. queryAlbumRows builds a grouped SQL query from its arguments and the saved album
 * preferences. queryAlbums walks the resulting cursor forwards or backwards and hands each row to
 * fromCursor, which reads columns by position in the order set by queryAlbumColumnsNumber.
 * queryTracks builds the per-album track filter that getAudioList and countTracks share, and each
 * of those closes its cursor through use.
 */
package air.stellio.player.Datas.local

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.IdentifierBuilder
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.albumOrUnknown
import air.stellio.player.Utils.io
import air.stellio.player.Utils.artistOrUnknown
import air.stellio.player.Utils.orResString
import air.stellio.player.menu.LocalSection

import android.database.Cursor

import io.reactivex.Observable

/**
 * Built by fromCursor, where thumbnail holds the joined artist names and year the
 * year column.
 */
class AlbumItem(
        val path: String?,
        trackCount: Int, iconRes: Int,
        override var thumbnail: String?,
        private val year: Int,
        override val coverUrlObservable: Observable<String>,
        val artists: List<String>
) : LocalDataItem(path ?: "", trackCount, iconRes) {

    /**
     * fromCursor passes the album name as path, so this shows the album name, with albumOrUnknown
     * handling a null or missing one.
     */
    override val subtitle: String
        get() = path.albumOrUnknown()

    /**
     * The part after the separator is left out when year is 0, e.g. "Tracks: 12" rather
     * than "Tracks: 12 | 0".
     */
    override val cover: String
        get() = (ResourcesHelper.getString(R.string.tracks) + ": " + trackCount + if (year == 0) "" else " " + LocalDataItem.separator + " " + year)

    /**
     * thumbnail holds the joined artist names, so this queries by artist rather than by album.
     */
    override val query: String
        get() = thumbnail.artistOrUnknown()

    /**
     * The state must be a LocalState or the cast throws; its path is set to the joined artist
     * string after the superclass binding runs.
     */
    override fun bindState(originalState: AbsState<*>) {
        super.bindState(originalState)
        (originalState as LocalState).path = thumbnail
    }

    companion object AlbumQueries {

        /**
         * fromCursor reads its columns by index, so any custom column list must keep this order.
         */
        val defaultColumns: String
            get() = AlbumItem.queryAlbumColumnsNumber

        /**
         * A null album on the audio throws here through the non-null assertion.
         */
        fun countAudioTracks(audio: AbsAudio, limited: Boolean?): Int {
            return countTracks(audio.album!!, audio.artist, limited)
        }

        /**
         * For example, the artist string "A_ARTIST_DIVIDER_B_ARTIST_DIVIDER_A" splits to [A, B,
         * A], and toSet removes the repeat while keeping first-seen order, giving [A, B]; an empty
         * string gives [""].
         */
        fun fromCursor(c: Cursor, searchOnline: Boolean = false): AlbumItem? {
            val albumName = c.getString(0)
            val realPath = c.getString(2)
            val artistString = c.getString(1)
            val artists = artistString.split("_ARTIST_DIVIDER_").toSet().toList()
            val coverUrl: Observable<String>
            // With no album name there is nothing to look up, so the cover emits an empty string
            // straight away.
            if (albumName == null || albumName.isEmpty()) {
                coverUrl = Observable.just("")
            } else {
                // fromCallable defers the cover lookup until subscription, and a null result
                // becomes an empty string.
                coverUrl = Observable.fromCallable({
                    CoverUtils.getCoverPathForIdentifiers(IdentifierBuilder.buildIdentifiers(artists, null, albumName), realPath, if (searchOnline) 1 else 2) ?:
                            ""
                }).io()
            }
            // Column 3 is the grouped track count and column 4 is the year.
            return AlbumItem(albumName, c.getInt(3), R.attr.list_search_icon_album_default, joinArtists(artists), c.getInt(4), coverUrl, artists)
        }

        /**
         * No artists gives null, and one artist is returned unchanged; otherwise each name passes
         * through orResString, so [A, B] becomes "A, B".
         */
        fun joinArtists(artists: List<String>): String? {
            val artist: String?
            if (artists.size <= 1) {
                artist = artists.getOrNull(0)
            } else {
                artist = artists.map { s -> s.orResString(R.string.unknown) }.joinToString(", ")
            }
            return artist
        }

        /**
         * The saved position 1, 2 or 3 picks an ordering, with 2 as the default, and any other
         * value falls back to date_added; the result goes straight into ORDER BY.
         */
        val sortOrder: String
            get() {
                when (App.pref.getInt("sortAlbums_top_pos", 2)) {
                    1 -> return "artist, album COLLATE NOCASE"
                    2 -> return "album COLLATE NOCASE"
                    3 -> return "year COLLATE NOCASE"
                }
                return "date_added"
            }

        /**
         * When "sortAlbums_top_check" is set, the rows are read from last to first, reversing the
         * SQL order.
         */
        fun queryAlbums(
                artist: String? = null,
                limit: Int = 0,
                selection: String? = null,
                selectionArgs: String? = null,
                column: String? = "composer",
                singleAlbumsSetting: Boolean? = null,
                searchOnline: Boolean = true
        ): ArrayList<AlbumItem> {
            queryAlbumRows(artist, limit = limit, selection = selection, selectionArgs = selectionArgs, column = column, singleAlbumsSetting = singleAlbumsSetting)
                    .use { cursor ->


                        val withCheck = App.pref.getBoolean("sortAlbums_top_check", false)
                        // The capacity is preset to the cursor's row count.
                        val list = ArrayList<AlbumItem>(cursor.count)
                        // reversed order walks the cursor from the end
                        if (withCheck) {
                            // moveToLast returns false on an empty cursor, so no rows leave the
                            // list empty.
                            if (cursor.moveToLast())
                                do {
                                    fromCursor(cursor, searchOnline)?.let { list.add(it) }
                                } while (cursor.moveToPrevious())
                        } else {
                            if (cursor.moveToFirst())
                                do {
                                    fromCursor(cursor, searchOnline)?.let { list.add(it) }
                                } while (cursor.moveToNext())
                        }
                        // Returning from inside use still closes the cursor.
                        return list
                    }
        }

        /**
         * The artist argument, wrapped in %, is matched against the album column; null gives "%%",
         * which matches every non-null album.
         */
        fun queryAlbumRows(
                artist: String? = null,
                columns: String = defaultColumns,
                limit: Int = 0,
                selection: String? = null,
                selectionArgs: String? = null,
                column: String? = "composer",
                forTrack: Boolean = false,
                singleAlbumsSetting: Boolean? = null
        ): Cursor {
            val singleAlbums = singleAlbumsSetting ?: App.pref.getBoolean("sortAlbums_top_check_add", false)

            val selectBuilder = StringBuilder("album LIKE ? AND album is not null")
            val args = arrayListOf<String>("%${artist ?: ""}%")

            // selection is bound as an exact artist only in single-albums mode.
            if (singleAlbums && selection != null) {
                selectBuilder.append(" AND artist = ? COLLATE NOCASE")
                args.add(selection)
            }
            if (selectionArgs != null && column != null) {
                // column is placed in the SQL text, while its value is bound as an argument.
                selectBuilder.append(" AND $column like ? COLLATE NOCASE")
                args.add(selectionArgs)
            }

            // Binding an empty string here leaves out tracks whose album is blank.
            if (forTrack) {
                selectBuilder.append(" AND album != ?")
                args.add("")
            }

            // Grouping on trimmed, lower-cased names merges "Abbey Road " with "abbey road". The
            // artist grouping follows the preference even when singleAlbumsSetting overrides the
            // filter above.
            val groupBuilder = StringBuilder("lower(trim(album))")

            if (App.pref.getBoolean("sortAlbums_top_check_add", false)) {
                groupBuilder.append(",lower(trim(artist))")
            }

            val request = "SELECT $columns FROM alltracks WHERE $selectBuilder GROUP BY $groupBuilder ORDER BY $sortOrder${LocalDataItem.limitClause(limit)}"

            return playlistDB.db.rawQuery(request, args.toTypedArray())
        }

        /**
         * An empty album matches rows whose album is the literal text "null" or an empty string.
         * Any other album is matched with a case-insensitive LIKE.
         */
        fun queryTracks(album: String, artist: String?, singleAlbumsSetting: Boolean? = null, columns: Array<String>, selection: String? = null, column: String? = "composer"): Cursor {

            val args = arrayListOf<String>()
            val singleAlbums = singleAlbumsSetting ?: App.pref.getBoolean("sortAlbums_top_check_add", false)

            var select: String
            if (album.isEmpty()) {
                args.add("null")
                args.add("")
                select = "(album = ? or album = ?)"
            } else {
                args.add(album)
                select = "album like ? COLLATE NOCASE"
            }

            // The artist filter is applied only in single-albums mode.
            if (singleAlbums && artist != null) {
                select += " AND artist COLLATE NOCASE = ?"
                args.add(artist)
            }
            if (selection != null && column != null) {
                select += " AND $column like ?"
                args.add(selection)
            }

            // The track order comes from the saved preferences for the inner album view.
            return playlistDB.db.query("alltracks", columns, select, args.toTypedArray(), null, null,
                    LocalDataItem.getSortOrderForTracks(App.pref, LocalSection.albumInner)
            )
        }

        /**
         * The cursor is closed once LocalAudio.listFromCursor has built the list, and the
         * "sortAlbum_check" preference is passed along to it.
         */
        fun getAudioList(album: String, artist: String?, singleAlbumsSetting: Boolean? = null, selection: String? = null, column: String? = "composer"): ArrayList<LocalAudio> = queryTracks(album, artist, singleAlbumsSetting, PlaylistDB.allColumns, selection, column).use { tracksCursor -> LocalAudio.listFromCursor(tracksCursor, App.pref.getBoolean("sortAlbum_check", false)) }

        /**
         * The same filter is reused with a COUNT(*) projection, and a cursor with no row yields 0.
         */
        fun countTracks(album: String, artist: String?, singleAlbumsSetting: Boolean?): Int = queryTracks(album, artist, singleAlbumsSetting, arrayOf("COUNT(*)")).use { tracksCursor -> if (tracksCursor.moveToFirst()) tracksCursor.getInt(0) else 0 }

        /**
         * GROUP_CONCAT joins each group's artists with the divider that fromCursor splits on, and
         * IFNULL turns an all-null group into an empty string.
         */
        private val queryAlbumColumnsNumber = "album," +
                "IFNULL(GROUP_CONCAT(artist, '" + "_ARTIST_DIVIDER_" + "'), '')," +
                "_data," +
                "count(album)," +
                "year"

    }
}
