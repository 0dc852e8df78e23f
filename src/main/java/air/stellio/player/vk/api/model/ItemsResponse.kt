/*
 * Moshi model for a generic list read from the JSON "items" field.
 */
package air.stellio.player.vk.api.model

import com.squareup.moshi.Json

open class ItemsResponse<T>(@field:Json(name = "items") val items: List<T>)
