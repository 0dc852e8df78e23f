package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Datas.events.MessageBundleBuilder
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.getSecurePreferences2
import org.greenrobot.eventbus.EventBus

/**
 * Records the purchase in secure prefs along with the current time. Throws IllegalStateException
 * when the resolved license lacks full access; both prefs are already written by then.
 */
fun BaseOrientationActivity.onPremiumPurchasedAction() {
    getSecurePreferences2().putString("dialog_license", "ok")
    App.pref.edit().putLong("ltc", System.currentTimeMillis()).apply()
    val license = GooglePlayPurchaseChecker.resolvedLicense
    if (!license.isFullAccess) {
        throw IllegalStateException()
    }
    App.getInstance().resolvedLicense = license

    // Tells subscribers the license changed.
    EventBus.getDefault().b(
            MessageBundleBuilder("air.stellio.player.action.license_resolved")
    )
}
