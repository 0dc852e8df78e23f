/*
 * On any error from the license check, the license is still resolved through ResolveLicenseAction.
 * The throwable is ignored.
 */
package air.stellio.player

import io.reactivex.functions.Consumer

class LicenseCheckErrorHandler(private val resolver: ResolveLicenseAction) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        resolver.resolveLicense()
    }
}
