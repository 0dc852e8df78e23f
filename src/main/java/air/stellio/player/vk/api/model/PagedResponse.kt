/*
 * Adds to the items list a total count, a next-page offset string and the raw JSON text.
 */
package air.stellio.player.vk.api.model

import com.squareup.moshi.Json

class PagedResponse<T>(
        @field:Json(name = "count_all") val count: Int,
        @field:Json(name = "nextOffset") val nextOffset: String,
        items: List<T>,
        val jsonData: String
) : ItemsResponse<T>(items)
