/*
 * Media link: provider, URL and start value; LyricsData builds these from the media array.
 */
package air.stellio.player.Datas.json

import com.squareup.moshi.Json

data class LyricsMediaProvider(@field:Json(name = "provider") val provider: String,
                               @field:Json(name = "url") val url: String,
                               @field:Json(name = "start") val start: Int)
