package air.stellio.player.Datas.enums

import air.stellio.player.Helpers.getSecurePreferences2
import air.stellio.player.isPromoUnlocked

enum class ResolvedLicense {
    Unlocked,
    Locked,
    AllInclusive;

    /**
     * With promo unlocked, AllInclusive gets its own code and the rest share one; otherwise the
     * constant name.
     */
    fun getActivationCode() = if (getSecurePreferences2().isPromoUnlocked) {
        when (this) {
            AllInclusive -> "AllInclusiveCodeActivated"
            else -> "CodeActivated"
        }
    } else name
}
