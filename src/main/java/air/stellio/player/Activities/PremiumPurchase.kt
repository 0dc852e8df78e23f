/*
 * Extension called on a BaseOrientationActivity after a premium purchase. It writes flags to
 * securePreferences and App.pref, checks that the license grants full access, stores the license
 * on App.instance, then posts a license-resolved event on the default EventBus.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.securePreferences
import org.greenrobot.eventbus.EventBus

fun BaseOrientationActivity.onPremiumPurchasedAction() {
    securePreferences.put("dialog_license", "ok")
    App.pref.edit().putLong("ltc", System.currentTimeMillis()).apply()
    val license = GooglePlayPurchaseChecker.playerLicense
    // This throws after both preference writes have been made, and those writes are not undone.
    if (!license.isFullAccess()) {
        throw IllegalStateException()
    }
    App.instance.resolvedLicense = license

    EventBus.getDefault().post(
            MessageBundleBuilder("air.stellio.player.action.license_resolved")
    )
}
