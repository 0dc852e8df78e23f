package air.stellio.player.Helpers

import org.solovyev.android.checkout.Billing

/**
 * Supplies the key to the lazily built Billing shared by all checkers.
 */
class BillingKeyProvider : Billing.DefaultConfiguration() {
    // Base64 public key of the app's Google Play licensing
    override fun getPublicKey(): String {
        return "YOUR_GOOGLE_PLAY_PUBLIC_KEY"
    }
}
