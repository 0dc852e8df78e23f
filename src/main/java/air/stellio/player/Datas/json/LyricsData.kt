/*
 * Holds one lyrics result and builds lists of them from two JSON shapes using org.json. parseList
 * reads response.more_texts plus an optional current_track through parseLyrics; parseSearchResults
 * reads a response array, splits each _title into artist and song, and enriches entries via
 * fillSongInfo.
 */
package air.stellio.player.Datas.json

import air.stellio.player.Utils.decodeHtml
import air.stellio.player.vk.api.parseList
import com.squareup.moshi.Json
import org.json.JSONObject

data class LyricsData(
        @field:Json(name = "lyrics") var lyrics: String,
        @field:Json(name = "artist") var artist: String,
        @field:Json(name = "title") var title: String,
        @field:Json(name = "id") var id: Long,

        @field:Json(name = "album_cover") var albumCover: LyricsCover? = null,
        @field:Json(name = "track_cover") var trackCover: LyricsCover? = null,
        @field:Json(name = "media_providers") var mediaProviders: List<LyricsMediaProvider>? = null,
        @field:Json(name = "album") var album: String? = null,
        @field:Json(name = "year") var year: Int? = null) {
    companion object {
        /**
         * All strings empty and id 0, the state isBlank checks for.
         */
        fun createEmpty() = LyricsData("", "", "", 0)

        fun parseList(s: String): ArrayList<LyricsData> {
            val root = JSONObject(s)
            // Throws JSONException if response or more_texts is missing, instead of returning an
            // empty list.
            val ja = root.getJSONObject("response").getJSONArray("more_texts")
            val result = ja.parseList(this::parseLyrics)

            // current_track is read from the root, not from response; when present it is inserted
            // first, e.g. [a, b] becomes [current, a, b].
            val currentTrack = root.optJSONObject("current_track")
            if (currentTrack != null) {
                result.add(0, parseLyrics(currentTrack))
            }

            return result
        }

        fun parseLyrics(it: JSONObject): LyricsData {
            val text = it.getString("text").decodeHtml()
            val artist = it.getString("artist").decodeHtml()
            val title = it.getString("title").decodeHtml()
            // Every entry here gets id -3 while search results get 0, so isBlank stays false even
            // for empty text.
            return LyricsData(text, artist, title, -3)
        }

        private fun fillSongInfo(lyricsData: LyricsData, jo: JSONObject): LyricsData {
            // Mutates and returns the argument; without a song object nothing changes.
            jo.optJSONObject("song")?.let { song ->
                val track_image = song.optString("song_art_image_url")
                val track_thumb = song.optString("song_art_image_thumbnail_url")
                // optString gives "" for absent keys, so both covers are set, possibly with empty
                // URLs.
                lyricsData.trackCover = LyricsCover(track_image, track_thumb)

                val album_image = song.optString("header_image_url")
                val album_thumb = song.optString("header_image_thumbnail_url")
                lyricsData.albumCover = LyricsCover(album_image, album_thumb)

                // album and year stay null when their parent objects are absent.
                lyricsData.album = song.optJSONObject("album")?.optString("name")
                lyricsData.year = song.optJSONObject("release_date_components")?.optInt("year")

                // Replaces mediaProviders with one entry per element; missing fields become "" or
                // 0.
                song.optJSONArray("media")?.let { ma ->
                    lyricsData.mediaProviders = (0 until ma.length()).map { ma.getJSONObject(it) }.map {
                        LyricsMediaProvider(
                                it.optString("provider"),
                                it.optString("url"),
                                it.optInt("start")
                        )
                    }
                }
            }
            return lyricsData
        }

        fun parseSearchResults(s: String): List<LyricsData> {
            val result = ArrayList<LyricsData>()

            val jo = JSONObject(s)

            val ja = jo.getJSONArray("response")
            for (i in 0 until ja.length()) {
                val response = ja.getJSONObject(i)
                val names = response.optString("_title")
                // Splits at the first " – " only, e.g. "A – B – C" gives artist "A" and song "B –
                // C"; with no separator the whole title is the artist and song is empty.
                val splits = names.split(" \u2013 ", limit = 2)
                val artist = if (splits.isEmpty()) "" else splits[0]
                val song = if (splits.size == 2) splits[1] else ""
                val html = response
                        .getJSONObject("lyrics_data")
                        .getJSONObject("body")
                        .getString("html")
                val ld = LyricsData(html.decodeHtml(), artist.decodeHtml(), song.decodeHtml(), 0)

                result.add(fillSongInfo(ld, response))
            }

            return result
        }
    }

    /**
     * Ignores the optional fields; only the four required ones are checked.
     */
    val isBlank: Boolean
        get() {
            return lyrics.isEmpty()
                    && artist.isEmpty()
                    && title.isEmpty()
                    && id == 0L
        }
}
