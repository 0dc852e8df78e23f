/*
 * Keeps a per-device record of which Google Play products this app owns, in secure preferences
 * keyed by device model and product id. backupPurchases queries the checker for the fixed product
 * list and writes each result. backupIfDue does the same at most once per interval and tracks the
 * last run in App.pref. A purchased product is stored as this app's package name and an
 * unpurchased one as null. savePurchase and isPurchased both test whether a stored value exists
 * and differs from this package name.
 */
package air.stellio.player.backup

import air.stellio.player.App
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.SecurePreferences
import air.stellio.player.Utils.PremiumUtils

import android.content.Context
import android.os.Build

import io.marketing.dialogs.DialogTimings
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

class GooglePlayPurchaseBackup(
    context: Context,
    private val securePreferences: SecurePreferences
) {

    companion object {
        /**
         * Both the query and the result mapping use exactly this list, so a product id that is not
         * listed here is never backed up.
         */
        private val skus = listOf(
            "stellio_premium",
            "stellio_all_inclusive",
            "stellio_theme_exo_blur",
            "stellio_theme_flat",
            "stellio_theme_the_grand"
        )

        private val backupInterval = DialogTimings.defaultInterval()
    }

    private val packageName = context.packageName

    private var subscription: Disposable? = null

    fun backupPurchases(googlePlayPurchaseChecker: GooglePlayPurchaseChecker) {
        queryPurchases(googlePlayPurchaseChecker) {
            for ((sku, isPurchased) in mapPurchases(it)) {
                backupPurchase(sku, isPurchased)
            }
        }
    }

    fun backupIfDue(googlePlayPurchaseChecker: GooglePlayPurchaseChecker) {
        if (!PremiumUtils.isPurchaseBackupEnabled()) return

        // The default 0 stands for never having run, which lets the first call pass the interval
        // check below.
        val lastBackupTime = App.pref
            .getLong("google_play_purchase_backup_last_time", 0L)

        val currentTime = System.currentTimeMillis()

        if (lastBackupTime + backupInterval < currentTime) {
            backupPurchases(googlePlayPurchaseChecker)
            // The time is stored as soon as the query starts, not when it finishes, so a failed
            // query is not repeated until the next interval.
            App.pref.edit().putLong(
                "google_play_purchase_backup_last_time",
                currentTime
            ).apply()
        }
    }

    fun savePurchase(sku: String, isPurchased: Boolean) {
        // An entry written under another package name is left untouched.
        if (isOwnedByOther(sku)) {
            return
        }

        backupPurchase(sku, isPurchased)
    }

    fun isPurchased(sku: String): Boolean {
        val isPurchased = isOwnedByOther(sku)
        logDebug("isPurchased: sku = $sku, isPurchased = $isPurchased")
        return isPurchased
    }

    private fun backupPurchase(sku: String, isPurchased: Boolean) {
        val key = buildKey(sku)
        val value = valueFor(isPurchased)
        logDebug("backup: key = $key, value = $value")
        securePreferences.put(key, value)
    }

    private fun queryPurchases(
        checker: GooglePlayPurchaseChecker,
        callback: (GooglePlayPurchaseChecker.ProductsSnapshot) -> Unit
    ) {
        // Disposing the previous subscription drops any earlier query that is still running, so
        // only the latest call delivers results.
        subscription?.dispose()
        subscription =
            checker.queryProducts(skus).subscribeOn(AndroidSchedulers.mainThread()).subscribe(
                { callback(it) },
                { AppLogger.logException("Error during loading google play products", it) }
            )
    }

    private fun mapPurchases(purchases: GooglePlayPurchaseChecker.ProductsSnapshot): Map<String, Boolean> {
        // Every listed product gets an entry, and a product the snapshot does not own maps to
        // false, which is then stored as null.
        return skus.associate { sku -> sku to purchases.isSkuOwned(sku) }
    }

    // A stored value that is not this app's package name means another package backed it up.
    private fun isOwnedByOther(sku: String): Boolean {
        val value = readValue(sku)
        return value != null && value != packageName
    }

    private fun readValue(sku: String): String? {
        return securePreferences[buildKey(sku)]
    }

    private fun valueFor(isPurchased: Boolean): String? {
        return if (isPurchased) packageName else null
    }

    private fun buildKey(sku: String): String {
        // With Build.MODEL "X1" and sku "stellio_premium" the key is "X1_stellio_premium", so a
        // different model reads and writes different keys.
        return Build.MODEL + "_" + sku
    }

    private fun logDebug(line: String) {
        AppLogger.logDebug("#BackupGooglePlayPurchase $line")
    }

}
