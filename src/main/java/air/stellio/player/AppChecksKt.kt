package air.stellio.player

import air.stellio.player.Helpers.SecurePreferences
import air.stellio.player.Utils.AppPackageUtils

fun hasBackStack(fragment: androidx.fragment.app.b_2?): Boolean {
    val fragmentManager = fragment?.p()
    val backStackEntryCount = fragmentManager?.o()
    // A null fragment or fragment manager counts as having no back stack.
    return backStackEntryCount != null && backStackEntryCount > 0
}

fun isSignatureValid(packageName: String, signature: String): Boolean {
    return if (AppPackageUtils.isInstalled(App.companion.get(), packageName)) {
        val signatureHashes = packageName.let { AppPackageUtils.getSignatureHashes(App.companion.get(), it) }
        // Only a package with exactly one signature hash can match; zero or several hashes give
        // false.
        if (signatureHashes != null && signatureHashes.size == 1) {
            signature == signatureHashes[0]
        } else
            false
    } else {
        false
    }
}

/**
 * The literal comes first, so a null stored value gives false.
 */
fun isPromoUnlocked(secPref: SecurePreferences) = "ok" == secPref.get("promo")
