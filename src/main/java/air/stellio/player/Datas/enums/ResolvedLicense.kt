/*
 * License states; the activation code is the enum name, or a fixed code when securePreferences
 * reports promo unlock.
 */
package air.stellio.player.Datas.enums

import air.stellio.player.Helpers.securePreferences
import air.stellio.player.isPromoUnlocked

enum class ResolvedLicense {
    Unlocked,
    Locked,
    AllInclusive;

    fun getActivationCode() = if (securePreferences.isPromoUnlocked) {
        when (this) {
            AllInclusive -> "AllInclusiveCodeActivated"
            else -> "CodeActivated"
        }
    } else name
}
