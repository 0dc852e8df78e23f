/*
 * Appends referrer parameters to URLs and starts activities, showing a toast instead of crashing
 * when no app can handle the intent.
 */
package air.stellio.player.Utils

import air.stellio.player.R
import air.stellio.player.Services.CommonReceiver

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

fun String.addReferralToUrl(map: Map<String, String>): String {
    // A URL that already has a query gets &, otherwise ? starts one.
    val stuff = this + if (contains("?")) "&" else "?"

    return stuff + CommonReceiver.buildReferrerString(map)
}

fun Activity.startActivitySafe(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        ToastManager.showShort(R.string.fnct_not_available)
    }
}
