package air.stellio.player.Apis.models

import com.squareup.moshi.Json

/**
 * Top-level store payload; any list stays null when its key is absent, so callers must check.
 */
class StoreResponse {
    @Json(name = "banners")
    var banners: List<Banner>? = null
        private set

    @Json(name = "categories")
    var categories: List<Category>? = null
        private set

    @Json(name = "badges")
    var badges: List<StoreBadge>? = null
        private set

    @Json(name = "entries")
    var entries: List<StoreEntryData>? = null
        private set
}
