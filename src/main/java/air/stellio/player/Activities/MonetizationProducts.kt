/*
 * Bundles a store configuration with a snapshot of Play products, so both can be passed along as a
 * single value.
 */
package air.stellio.player.Activities

import air.stellio.player.Apis.models.StoreConfig
import air.stellio.player.Helpers.GooglePlayPurchaseChecker

class MonetizationProducts(
        val monetization: StoreConfig,
        val products: GooglePlayPurchaseChecker.ProductsSnapshot
)
