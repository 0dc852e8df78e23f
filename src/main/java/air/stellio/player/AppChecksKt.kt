/*
 * Standalone checks: whether an activity has fragments on its back stack, whether an installed
 * package's signature matches an expected hash, and whether secure preferences mark the promo as
 * unlocked.
 */
package air.stellio.player

import air.stellio.player.Helpers.SecurePreferences
import air.stellio.player.Utils.AppPackageUtils

fun hasBackStack(fragment: androidx.fragment.app.FragmentActivity?): Boolean {
    val fragmentManager = fragment?.supportFragmentManager
    val backStackEntryCount = fragmentManager?.backStackEntryCount
    // A null activity or manager gives a null count, which counts as false; so does a count of
    // zero.
    return backStackEntryCount != null && backStackEntryCount > 0
}

fun isSignatureValid(packageName: String, signature: String): Boolean {
    return if (AppPackageUtils.isInstalled(App.instance, packageName)) {
        val signatureHashes = packageName.let { AppPackageUtils.getSignatureHashes(App.instance, it) }
        // Exactly one hash is required: a package that reports two hashes, or none, yields false
        // even if one of them matches.
        if (signatureHashes != null && signatureHashes.size == 1) {
            signature == signatureHashes[0]
        } else
            false
    } else {
        false
    }
}

val SecurePreferences.isPromoUnlocked: Boolean
    get() = "ok" == get("promo")
