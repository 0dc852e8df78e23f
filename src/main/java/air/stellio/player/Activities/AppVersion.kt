package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Utils.AppPackageUtils
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** The player's own version code, which store entries and skins are checked against. */
fun getVersionCode(): Int = AppPackageUtils.getVersionCode(App.instance.packageName, App.instance)

/**
 * Calls onPackage with the name of each package installed, replaced or removed while the returned
 * receiver stays registered.
 */
fun registerPackageReceiver(context: Context, onPackage: (String) -> Unit): BroadcastReceiver {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.data?.schemeSpecificPart?.let(onPackage)
        }
    }
    val filter = IntentFilter().apply {
        addAction(Intent.ACTION_PACKAGE_ADDED)
        addAction(Intent.ACTION_PACKAGE_REPLACED)
        addAction(Intent.ACTION_PACKAGE_REMOVED)
        addDataScheme("package")
    }
    context.registerReceiver(receiver, filter)
    return receiver
}
