/*
 * Returns true only when the secure preference under "thegrand" plus keySuffix is exactly "ok". A
 * missing value gives false.
 */
package air.stellio.player

import air.stellio.player.Helpers.securePreferences

object IsOkKeyRestoredCheck : () -> Boolean {

    override fun invoke() = isOkKeyRestored()

    private fun isOkKeyRestored() = "ok" == securePreferences["thegrand" +
                AbsMainActivity.keySuffix]
}
