/*
 * Store settings parsed from JSON; each property has a private setter, so other code only reads
 * them, and the three Price lists start as null.
 */
package air.stellio.player.Apis.models

import com.squareup.moshi.Json

class StoreConfig {
    @field:Json(name = "show_buy_in_app_62")
    var isShowBuyInApp: Boolean = false
        private set

    @field:Json(name = "prices_from_site")
    var pricesFromSite: List<Price>? = null
        private set

    @field:Json(name = "stellio_all_inclusive_from_site")
    var allInclusivePrices: List<Price>? = null
        private set

    @field:Json(name = "hightlight_store")
    var highlightStore: Int = 0
        private set

    @field:Json(name = "sale_in_app")
    var saleInApp: List<Price>? = null
        private set
}
