/*
 * Reads integer feature flags from the app's remote configuration.
 */
package air.stellio.player.Utils

import air.stellio.player.remoteConfig

object FeatureFlags {
    private val use_all_inclusive_available_for_all = mapOf(
            "use_test_purchase_screen_all_inclusive" to (0 to 2),
            "ads_dialog_mode" to (0 to 1)
    )

    /**
     * The remote value is a Long, and toInt keeps only its low 32 bits.
     */
    fun getIntProperty(propertyName: String): Int =
            remoteConfig.getLong(propertyName).toInt()
}
