/*
 * Asks a license service inside checkedPackage for a verdict and reports it to a LicenseCallback.
 * checkLicense starts the service with an action and extras built from the package's first name
 * segment, then arms a 12-second timeout on App.handler that reports codeNotLicensed. The reply
 * intent must be passed to handleResult. It ignores replies meant for other packages, cancels the
 * timeout and passes the response type on to onResult or onCodeError.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Utils.printDebug
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Helper class to check appropriate type of license attached to installed application
 */
class LicenseChecker(
    private val checkedPackage: String,
    private val callback: LicenseCallback
) {
    /**
     * True for any package other than ru.stellio.player. Every onResult call passes it through.
     */
    private val isOtherPackage = checkedPackage != "ru.stellio.player"
    private val licensePrefix: String
    private val context: Context = App.instance
    private val timeoutRunnable: Runnable = Runnable {
        callback.onResult(
            codeNotLicensed,
            "Connection timeout",
            isOtherPackage
        )
    }

    init {
        // Takes the text before the first dot, for example "com" for com.stellio.player.
        // checkedPackage must contain a dot, because otherwise indexOf returns -1 and substring
        // throws.
        licensePrefix = checkedPackage.substring(0, checkedPackage.indexOf('.'))
        AppLogger.logDebug("licenseActionsPrefix = $licensePrefix")
    }

    fun checkLicense() {
        AppLogger.logDebug("CHECK LICENSE CALL!!!! service = $checkedPackage.LService")
        // Clears any timeout left from an earlier call, so only one is ever pending.
        App.handler.removeCallbacks(timeoutRunnable)
        try {
            val service =
                Intent("$licensePrefix$servicePrefix")
            service.component =
                ComponentName(checkedPackage, "$checkedPackage.LService")
            service.putExtra(
                "$licensePrefix$extraPackageSuffix",
                checkedPackage
            )
            val componentName = context.startService(service)
            // A null component name means no matching service was found, and this is reported as
            // codeNoService.
            if (componentName == null) {
                AppLogger.logDebug("component was null, service didn't start")
                callback.onResult(
                    codeNoService,
                    "there's no service to check license",
                    isOtherPackage
                )
            }

        } catch (ex: Exception) {
            ex.printDebug()
            // Any exception while starting the service reports a fixed error code and returns
            // before the timeout is armed.
            callback.onCodeError(547893)
            return
        }

        // Reports codeNotLicensed unless a matching handleResult call cancels this first.
        App.handler.postDelayed(
            timeoutRunnable,
            timeoutMs.toLong()
        )
    }

    fun handleResult(intent: Intent) {
        val extraPackage = intent.getStringExtra(
            licensePrefix + extraPackageSuffix
        )
        AppLogger.logDebug("onReceive ACTION_CHECK_LICENSE called!!! extraPackage = $extraPackage checkedPackage = $checkedPackage")
        if (checkedPackage != extraPackage) {
            // ignore because it's results not for current action
            return
        }
        // A matching reply cancels the pending timeout before it is handed to the callback.
        App.handler.removeCallbacks(timeoutRunnable)
        // A missing type extra defaults to -2, which falls through to the last branch.
        val responseType = intent.getIntExtra(
            "$licensePrefix$extraTypeSuffix", -2
        )
        // Type 1 carries a code and a message for onResult, and -1 carries an error code for
        // onCodeError. Any other value reports a fixed error code.
        if (responseType == 1) {
            val code = intent.getIntExtra(licensePrefix + extraCodeSuffix, 0)
            val message = intent.getStringExtra(
                licensePrefix + extraMessageSuffix
            )
            callback.onResult(code, message, isOtherPackage)
        } else if (responseType == -1) {
            callback.onCodeError(intent.getIntExtra(licensePrefix + extraCodeSuffix, 0))
        } else {
            callback.onCodeError(666)
        }
    }

    /**
     * By default onResult forwards to onCodeMessage, which does nothing, so implementers can
     * override either one.
     */
    interface LicenseCallback {
        fun onCodeError(code: Int)
        fun onResult(
            code: Int,
            msg: String?,
            isOtherPackage: Boolean
        ) {
            onCodeMessage(code, msg)
        }

        fun onCodeMessage(
            code: Int,
            msg: String?
        ) {
        }
    }

    companion object {
        val codeLicensed = 551458
        val codeNotLicensed = 475212
        val codeNoService = 698522

        val typeLicensed = 7
        val typeDenied = 8
        val typeError = 9

        val ruAction = "ru.stellio.player.lresponse"
        val comAction = "com.stellio.player.lresponse"

        private val timeoutMs = 12000

        /**
         * Suffixes are appended to licensePrefix to form the service action and the extra keys,
         * for example "com" followed by extraCodeSuffix.
         */
        private val servicePrefix = ".stellio.player.lasde394mf"
        private val extraTypeSuffix = ".stellio.player.EXTRA_LTYPE"
        private val extraCodeSuffix = ".stellio.player.EXTRA_CODE"
        private val extraMessageSuffix = ".stellio.player.EXTRA_MESSAGE"
        private val extraPackageSuffix = ".stellio.player.EXTRA_PACKAGE"
    }
}
