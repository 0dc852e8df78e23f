package air.stellio.player.Utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens another app: its launcher screen when it is installed, otherwise (when asked) its store
 * page, with the UTM parameters passed as the install referrer.
 */
object ExternalAppLauncher {

    fun launchApp(activity: Activity, packageName: String, openStoreIfMissing: Boolean, utm: Map<String, String>): Boolean {
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
            utm.forEach { (key, value) -> launchIntent.putExtra(key, value) }
            activity.startActivity(launchIntent)
            return true
        }
        if (!openStoreIfMissing) return false
        val referrer = utm.entries.joinToString("&") { Uri.encode(it.key) + "=" + Uri.encode(it.value) }
        val query = if (referrer.isEmpty()) "" else "&referrer=" + Uri.encode(referrer)
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName$query")))
            true
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName$query")))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }
}
