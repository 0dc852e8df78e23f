package air.stellio.player.Apis.models

import com.squareup.moshi.Json

/**
 * Top-level store payload; any list stays empty when its key is absent.
 */
class StoreResponse {
    @Json(name = "banners")
    var banners: MutableList<Banner> = mutableListOf()
        private set

    @Json(name = "categories")
    var categories: MutableList<Category> = mutableListOf()
        private set

    @Json(name = "badges")
    var badges: MutableList<StoreBadge> = mutableListOf()
        private set

    @Json(name = "entries")
    var entries: MutableList<StoreEntryData> = mutableListOf()
        private set
}
