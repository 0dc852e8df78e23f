/*
 * Reports a license to the activity based on a purchase id. "stellio_all_inclusive" gives
 * AllInclusive, and any other id, such as "stellio_premium", gives Unlocked. This action never
 * reports Locked.
 */
package air.stellio.player

import air.stellio.player.Datas.enums.ResolvedLicense

class ResolveLicenseAction(
    private val checker: MainActivity.MainPackageLicenseChecker,
    private val purchase: String
) : () -> Unit {

    override fun invoke() = resolveLicense()

    fun resolveLicense() {
        checker.activity.onLicenseResolved(
            if (purchase == "stellio_all_inclusive")
                ResolvedLicense.AllInclusive
            else
                ResolvedLicense.Unlocked
        )
    }
}
