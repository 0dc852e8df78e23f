/*
 * Decides whether an ad should be shown, using a threshold and a countdown kept in App.pref, so
 * each call's result depends on earlier calls. Full-access licenses always get false.
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Services.PlayingService
import io.marketing.dialogs.AppUtils

internal object AdViewCondition {
    fun shouldShowAd(): Boolean {
        val resolvedLicense = App.instance.resolvedLicense

        if (resolvedLicense.isFullAccess()) {
            return false
        }

        var daysSinceInstallation =
            App.pref.getInt("dayForShowingAdsInLyrics", Int.MIN_VALUE)

        if (daysSinceInstallation == Int.MIN_VALUE) {
            // The first call stores a random threshold: nextInt(13) gives 0 to 12, and the clamp
            // raises 0 and 1 to 2.
            daysSinceInstallation = PlayingService.random.nextInt(13)
            if (daysSinceInstallation < 2) {
                daysSinceInstallation = 2
            }

            App.pref.edit().putInt("dayForShowingAdsInLyrics", daysSinceInstallation).apply()
        }

        val openCount = AppUtils.getCount(App.pref)
        if (openCount >= daysSinceInstallation) {
            var closedCountAfter =
                App.pref.getInt("timeForShowingAdsInLyrics", Int.MIN_VALUE)
            if (closedCountAfter < 0 && closedCountAfter != Int.MIN_VALUE) {
                return false
            }

            if (closedCountAfter == Int.MIN_VALUE) {
                // The countdown starts at 1 to 3 and drops by one per call. A start of 2 gives
                // false, false, then true, and the stored -1 then makes every later call return
                // false.
                closedCountAfter = PlayingService.random.nextInt(3) + 1
            }
            if (closedCountAfter == 0) {
                App.pref.edit().putInt("timeForShowingAdsInLyrics", -1)
                    .apply()
                return true
            } else {
                App.pref.edit()
                    .putInt("timeForShowingAdsInLyrics", closedCountAfter - 1).apply()
            }
        }
        return false
    }

}
