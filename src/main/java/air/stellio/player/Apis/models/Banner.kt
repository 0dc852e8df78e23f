/*
 * Moshi model of a store banner: a required name and an optional localized promo link.
 */
package air.stellio.player.Apis.models

import com.squareup.moshi.Json

class Banner {
    @Json(name = "promo")
    val promo: LocalizedUrl?
    @Json(name = "name")
    val name: String
    constructor(name: String, promo: LocalizedUrl?) {
        this.name = name
        this.promo = promo
    }
}
