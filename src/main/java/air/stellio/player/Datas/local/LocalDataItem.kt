package air.stellio.player.Datas.local

import air.stellio.player.Datas.AbsDataItem
import air.stellio.player.Datas.Searchable
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.menu.LocalSection

import android.content.SharedPreferences

import androidx.annotation.AttrRes

import io.reactivex.Observable

abstract class LocalDataItem(
        val title: String,
        val trackCount: Int,
        @AttrRes private val iconRes: Int
) : AbsDataItem(), Searchable {

    override fun bindState(originalState: AbsState<*>) {
        originalState.title = title
    }

    companion object {
        var separator = "\u2022"

        /**
         * Zero means no limit and yields an empty clause. The leading space lets callers append
         * the result straight after ORDER BY, e.g. 5 gives " limit 5".
         */
        fun limitClause(limit: Int) = if (limit != 0) " limit $limit" else ""

        // Maps a section to the key of its sort preference and its default sort id
        fun getSortNames(item: Int, s: String?): Pair<String, Int> {
            var sortId: Int
            var itemS: String = when {
                item == LocalSection.artistInner -> {
                    sortId = 0
                    "ArtistInner"
                }
                item == LocalSection.albumInner -> {
                    sortId = 6
                    "AlbumInner"
                }
                item == LocalSection.folders -> {
                    sortId = 6
                    "Folder"
                }
                item == LocalSection.playlistInner -> {
                    sortId = 0
                    "PlaylistInner"
                }
                item == LocalSection.genreInner -> {
                    sortId = 2
                    "GenreInner"
                }
                else -> {
                    sortId = 2
                    ""
                }
            }
            // A non-null suffix extends the preference key. For example, albums with "X" give
            // "AlbumInnerX", while the default sort id stays the section's.
            s?.let {
                itemS += it
            }
            AppLogger.logDebug("sort: getSortNames() itemS = $itemS, item = $item $s")
            return Pair(itemS, sortId)
        }

        fun getSortOrderForTracks(pref: SharedPreferences, item: Int, s: String? = null): String? {
            val sortNames = getSortNames(item, s)
            // The key reads "sort" + name + "_pos", e.g. "sortGenreInner_pos". An unset preference
            // falls back to the section default from getSortNames.
            val sortId = pref.getInt("sort" + sortNames.first + "_pos", sortNames.second)
            AppLogger.logDebug("sort: getSortOrderForTracks sortId $sortId, sortNames $sortNames")
            // Id 0 and any unknown id sort by date_added; a playlist's table has no such column
            // and keeps its stored order (null passes no ORDER BY).
            return when (sortId) {
                1 -> "artist, album COLLATE NOCASE"
                2 -> "title COLLATE NOCASE"
                3 -> "album COLLATE NOCASE"
                4 -> "composer COLLATE NOCASE"
                5 -> "parent COLLATE NOCASE"
                6 -> "track"
                7 -> "_data COLLATE NOCASE"
                else -> if (item != LocalSection.playlistInner) "date_added" else null
            }
        }
    }

    override val placeholderAttr: Int get() = iconRes
    override val albumName: String get() = title
    override val query: String? get() = title
}
