/*
 * Checks a store theme's license through LicenseChecker and reports the result to callbacks set
 * with setCallbacks. The callbacks are invoked null-safely, so setCallbacks must come before
 * checkLicense or the outcome is silently dropped. When the network is not connected and the theme
 * is already marked purchased, checkLicense succeeds at once. Otherwise it starts a new
 * LicenseChecker with this object as its listener, and the answer comes back through onCodeMessage
 * or onCodeError. handleActivityResult forwards an activity result to whichever checker is
 * current.
 */
package air.stellio.player.Activities

import air.stellio.player.AbsMainActivity
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.LicenseChecker
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.R
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import android.content.Intent

class ThemeLicenseChecker(val theme: StoreEntryData) : LicenseChecker.LicenseCallback {

    /**
     * Replaced each time a check starts and null before the first one, so handleActivityResult
     * does nothing until then.
     */
    private var licenseChecker: LicenseChecker? = null
    private var onSuccessCallback: (() -> Unit)? = null
    private var onFailureCallback: ((String) -> Unit)? = null

    private fun startCheck() {
        licenseChecker = LicenseChecker(
                theme.getRuPackageName(),
                this
        )
        licenseChecker!!.checkLicense()
    }

    fun checkLicense() {
        // isNetworkConnected can return null, and `!= true` treats null as offline. For example, a
        // null result with isPurchased true succeeds without a check, while a true result always
        // runs the check.
        if (MediaUtils.isNetworkConnected() != true && theme.isPurchased) {
            onSuccessCallback?.invoke()
        } else {
            startCheck()
        }
    }

    fun setCallbacks(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        onSuccessCallback = onSuccess
        onFailureCallback = onFailure
    }

    fun handleActivityResult(intent: Intent) {
        licenseChecker?.handleResult(intent)
    }

    /**
     * Four outcomes: codeLicensed stores the flag and succeeds. codeNoService fails with a fixed
     * message and ignores msg. codeNotLicensed succeeds for a purchased theme and otherwise fails
     * with msg appended. Any other code fails with "invalid response".
     */
    override fun onCodeMessage(reason: Int, msg: String?) {
        AppLogger.logDebug("onResponse_theme reason = $reason msg = $msg")

        // A null msg becomes empty, so the failure text then ends with a trailing space.
        val licenseMessage = msg ?: ""

        if (reason == LicenseChecker.codeLicensed) {
            // The "ok" marker is written only on a licensed response, under the theme id followed
            // by AbsMainActivity.keySuffix.
            securePreferences.put(theme.id + AbsMainActivity.keySuffix, "ok")
            onSuccessCallback?.invoke()
        } else if (reason == LicenseChecker.codeNoService) {

            onFailureCallback?.invoke(ResourcesHelper.getString(R.string.app_license_wrong))
        } else if (reason == LicenseChecker.codeNotLicensed) {
            if (theme.isPurchased) {
                onSuccessCallback?.invoke()
            } else {
                onFailureCallback?.invoke(ResourcesHelper.getString(R.string.error_to_check_license) + " " + licenseMessage)
            }
        } else {
            // unknown
            onFailureCallback?.invoke("invalid response")
        }
    }

    /**
     * A purchased theme succeeds regardless of the error. Otherwise the numeric code is appended,
     * so code 3 gives the error text followed by " 3".
     */
    override fun onCodeError(responseCode: Int) {
        AppLogger.logDebug("applicationError_theme errorCode = $responseCode")
        if (theme.isPurchased) {
            onSuccessCallback?.invoke()
        } else {
            onFailureCallback?.invoke(ResourcesHelper.getString(R.string.error_to_check_license) + " " + responseCode)
        }
    }
}
