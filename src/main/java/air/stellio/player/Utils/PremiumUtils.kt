package air.stellio.player.Utils

import air.stellio.player.BuildConfig

object PremiumUtils {
    /**
     * Google Play purchases are backed up only by the Google Play build, the one that takes them.
     */
    fun isPurchaseBackupEnabled(): Boolean = BuildConfig.GOOGLE_PLAY_VERSION
}
