/*
 * Maps a snapshot of owned Play products to a license decision. The all-inclusive product is
 * checked first, so it wins when both products are owned, and premium comes second. When neither
 * is owned, the license is locked unless the cached player license already grants full access. In
 * that case a fresh purchase check runs instead.
 */
package air.stellio.player

import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.Utils.ToastManager

class CheckLicenseInAppAction(
    private val checker: MainActivity.MainPackageLicenseChecker,
    private val previousError: String?
) : (GooglePlayPurchaseChecker.ProductsSnapshot) -> Unit {

    override fun invoke(it: GooglePlayPurchaseChecker.ProductsSnapshot) {
        if (it.isSkuOwned("stellio_all_inclusive"))
        {
            MainActivity.purchaseChecker(checker.activity).trackSku("stellio_all_inclusive", true)
            checker.activity.onLicenseResolved(ResolvedLicense.AllInclusive)
        }
        else if (it.isSkuOwned("stellio_premium")) {
            MainActivity.purchaseChecker(checker.activity).trackSku("stellio_premium", true)
            checker.activity.onLicenseResolved(ResolvedLicense.Unlocked)
        } else if (!GooglePlayPurchaseChecker.playerLicense.isFullAccess()) {
            // Stores "no" under "dialog_license" before Locked is reported.
            securePreferences.put("dialog_license", "no")
            checker.activity.onLicenseResolved(ResolvedLicense.Locked)
            // The earlier error message is shown only on the locked path.
            if (previousError != null) {
                ToastManager.showLongMessage(previousError)
            }
        } else {
            MainActivity.purchaseChecker(checker.activity).check()
        }
    }
}
