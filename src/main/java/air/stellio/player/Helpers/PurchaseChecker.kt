package air.stellio.player.Helpers

/**
 * Checks sku itself unless it is the all-inclusive one, and also checks the all-inclusive SKU.
 */
fun org.solovyev.android.checkout.s.b_2.isPurchasedWithFull(sku: String): Boolean =
        sku != "stellio_all_inclusive" && b(sku)
                || b("stellio_all_inclusive")
