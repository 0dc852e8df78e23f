package air.stellio.player.Apis.models

import com.squareup.moshi.Json

/**
 * A badge shown on store entries whose badge_id matches id; each field stays null when its JSON
 * key is missing.
 */
class StoreBadge {
    @field:Json(name = "id")
    var id: String? = null
        private set
    @field:Json(name = "text")
    var text: String? = null
        private set
    @field:Json(name = "color")
    var color: String? = null
        private set
    @field:Json(name = "icon")
    var iconUrl: String? = null
        private set
}
