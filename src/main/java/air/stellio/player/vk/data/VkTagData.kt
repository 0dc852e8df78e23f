/*
 * Parses a tag-editor JSON response into editable track tags plus a map from genre id to name, and
 * genreName resolves the selected id against that map.
 */
package air.stellio.player.vk.data

import org.json.JSONArray
import org.json.JSONObject

data class VkTagData(
        var artist: String?,
        var title: String?,
        var genreId: Int,
        var lyrics: String?,
        val privacy: Boolean,
        val autocover: Boolean,
        val genres: Map<Int, String>
) {
    val genreName: String
        get() = genres[genreId] ?: ""

    companion object {

        fun parse(html: String): VkTagData {
            val tagsJson = JSONObject(html).getJSONObject("response")

            val jsonGenres = tagsJson.getJSONArray("genres")
            val genres = mutableMapOf<Int, String>()
            for (i in 0 until jsonGenres.length()) {
                // Each genre entry is a two-element array [id, name]; the casts throw if the id is
                // not stored as an Int or the name not as a String.
                val pair = jsonGenres[i] as JSONArray
                genres[pair[0] as Int] = pair[1] as String
            }

            // Every key is required, and getString, getInt and getBoolean throw JSONException when
            // one is missing.
            return VkTagData(tagsJson.getString("artist"),
                    tagsJson.getString("title"),
                    tagsJson.getInt("genre"),
                    tagsJson.getString("text"),
                    tagsJson.getBoolean("privacy"),
                    tagsJson.getBoolean("autocover"),
                    genres)
        }
    }
}
