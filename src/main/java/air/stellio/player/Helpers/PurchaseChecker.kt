/*
 * Treats a SKU as bought when either that SKU or the all-inclusive SKU is purchased.
 */
package air.stellio.player.Helpers

fun org.solovyev.android.checkout.Inventory.Product.isPurchasedWithFull(sku: String): Boolean =
        sku != "stellio_all_inclusive" && isPurchased(sku)
                || isPurchased("stellio_all_inclusive")
