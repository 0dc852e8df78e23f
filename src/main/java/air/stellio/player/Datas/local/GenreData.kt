/*
 * Builds genre list items from the shared alltracks table, where a genre is the value of the
 * composer column. loadGenres runs one grouped summary query, and fromCursor turns each summary
 * row into a GenreData. Each item gets a lazy cover query for its own genre. loadGenreTracks reads
 * the tracks of one genre in the user's chosen sort order. All queries go through playlistDB.db.
 */
package air.stellio.player.Datas.local

import air.stellio.player.App
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Utils.genreOrUnknown
import air.stellio.player.menu.LocalSection

import android.database.Cursor

import androidx.annotation.AttrRes

import io.reactivex.Observable

/**
 * Genre list item whose cover set from getCoverUrls is mapped to a list for ArtistItem.
 */
open class GenreData(
        title: String,
        trackCount: Int,
        @AttrRes iconRes: Int,
        duration: Int,
        albumCount: Int,
        albumUrls: Observable<Set<String>>,
        sourceId: Long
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

        /**
         * Matches with lower() on both sides, so the covers come from the same case-insensitive
         * group that rawQueryGenres forms with GROUP BY lower(composer).
         */
        private fun getCoverUrls(name: String, limit: Int): Observable<Set<String>> =
                loadAlbumCovers(limit) {
                    playlistDB.db.rawQuery(
                            "select album,artist,title,_data from alltracks where lower(composer) = lower(?)",
                            arrayOf(name))
                }

        fun loadGenres(filter: String?, limit: Int, coverLimit: Int): List<GenreData> =
                queryGenreSummaries(filter, limit).use { cursor ->
                    ArrayList<GenreData>(cursor.count).apply {
                        // An empty result skips the loop and returns an empty list, presized to
                        // cursor.count.
                        if (cursor.moveToFirst()) {
                            do {
                                fromCursor(cursor, coverLimit)
                                        ?.let { add(it) }
                            } while (cursor.moveToNext())
                        }
                    }
                }

        fun queryGenreSummaries(filter: String?, limit: Int): Cursor {
            // The column order here sets the indexes in fromCursor: 0 name, 1 total duration, 2
            // track count, 3 distinct albums. A null filter becomes "", so the pattern "%%"
            // matches every non-null composer.
            return rawQueryGenres(filter ?: "", "composer,sum(duration),count(composer),count(DISTINCT album)", limit)
        }

        fun fromCursor(c: Cursor, limit: Int): GenreData? {
            // Never null here, because HAVING composer LIKE ? rejects groups whose composer is
            // NULL.
            val name = c.getString(0)
            return GenreData(
                    title = name,
                    trackCount = c.getInt(2),
                    iconRes = R.attr.list_search_icon_genre_default,
                    duration = c.getInt(1),
                    albumCount = c.getInt(3),
                    albumUrls = getCoverUrls(name, limit),
                    sourceId = name.hashCode().toLong()
            )
        }

        /**
         * The filter becomes "%filter%", so "rock" matches "Hard Rock", and any % or _ in it acts
         * as a wildcard. A limit of 20 appends " limit 20", and 0 appends nothing.
         */
        fun rawQueryGenres(filter: String, selection: String, limit: Int): Cursor {
            return playlistDB.db.rawQuery("SELECT " + selection +
                    " FROM alltracks " +
                    "GROUP BY lower(composer) " +
                    "HAVING composer LIKE ? " +
                    "ORDER BY composer COLLATE NOCASE ASC" +
                    LocalDataItem.limitClause(limit),
                    arrayOf("%$filter%"))
        }

        fun loadGenreTracks(genre: String): ArrayList<LocalAudio> {
            val db = playlistDB.db
            // LIKE with no added wildcards plus NOCASE gives a case-insensitive match on the genre
            // name. With no saved preference, the genreInner default of sort id 2 orders by title.
            val cursor = db.query(
                    "alltracks",
                    PlaylistDB.allColumns,
                    "composer like ? COLLATE NOCASE",
                    arrayOf(genre),
                    null,
                    null,
                    LocalDataItem.getSortOrderForTracks(App.pref, LocalSection.genreInner))
            val list = LocalAudio.listFromCursor(cursor, App.pref.getBoolean("sortGenre_check", false))
            cursor.close()
            return list
        }
    }

    // Uses the title through genreOrUnknown as the search query.
    override val query: String get() = title.genreOrUnknown()
}
