package io.marketing.dialogs

import android.content.Context
import android.content.Intent

interface DataSupplier {
    fun getLanguage(): String
    //0 -> not trial, 1 -> trial
    fun getTrialState(): Int
    /**
     * needShowRightNow treats a blocked package as installed.
     */
    fun isAppBlocked(packageName: String): Boolean
    fun isSupported(packageName: String): Boolean
    /**
     * @return Application version code of the given package
     */
    fun getInstalledVersion(packageName: String): Int
    /**
     * @return App version code
     */
    fun getAppVersion(context: Context): Int
    /**
     * Compared against both licenseType and installSource in needShowRightNow.
     */
    fun getLicenseType(): String?
    /**
     * Create Intent for specified Link
     */
    fun createLinkIntent(link: String): Intent {
        return AppUtils.createLinkIntent(link)
    }
    /**
     * Mark that dialog was shown
     */
    fun markShown()

    companion object
}
