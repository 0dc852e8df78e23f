/*
 * Logs a failure to restore the premium key from a VK account as an exception, then ignores it.
 */
package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import io.reactivex.functions.Consumer

object RestorePremiumErrorHandler : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        AppLogger.logException("Error during restore premium key from vk account", e)
    }
}
