package air.stellio.player

import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Services.CommonReceiver
import air.stellio.player.Utils.AppPackageUtils
import android.content.Context
import io.marketing.dialogs.DataSupplier

/**
 * What the marketing dialogs need to know about the player: its language, whether it runs
 * unpaid (trial), its version and where it was installed from.
 */
class MarketingDataSupplier(private val context: Context) : DataSupplier {

    override fun getLanguage(): String = PrefFragment.getLanguage()

    override fun getTrialState(): Int = if (App.instance.hasLicense) 0 else 1

    /** The player is never advertised to itself. */
    override fun isAppBlocked(packageName: String): Boolean = packageName == context.packageName

    /** Button events are package names of apps the dialog links to. */
    override fun isSupported(packageName: String): Boolean = packageName.contains('.')

    override fun getInstalledVersion(packageName: String): Int =
            if (AppPackageUtils.isInstalled(context, packageName)) AppPackageUtils.getVersionCode(packageName, context) else 0

    override fun getAppVersion(context: Context): Int = AppPackageUtils.getVersionCode(context.packageName, context)

    /** The install source recorded from the referrer (utm_source), if any. */
    override fun getLicenseType(): String? = CommonReceiver.getStoredUtmParams()[CommonReceiver.getUtmSourceKey()]

    override fun markShown() {
        App.pref.edit().putLong("marketing_feedback_last_check", System.currentTimeMillis()).apply()
    }
}
