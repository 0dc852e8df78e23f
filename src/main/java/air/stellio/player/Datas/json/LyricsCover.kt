/*
 * Moshi-mapped image and thumbnail URL pair for a lyrics cover.
 */
package air.stellio.player.Datas.json

import com.squareup.moshi.Json

data class LyricsCover(@field:Json(name = "image") val image: String,
                       @field:Json(name = "thumbnail") val thumbnail: String)
