/*
 * Moshi model of a store category whose id, name and color stay null when their keys are absent.
 */
package air.stellio.player.Apis.models

import com.squareup.moshi.Json

class Category {
    @Json(name = "id")
    var id: String? = null
        private set
    @Json(name = "name")
    var name: String? = null
        private set
    @Json(name = "color")
    var color: String? = null
        private set
}
