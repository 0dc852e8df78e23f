/*
 * Logs a failure to restore a theme key from a VK account as an exception, then ignores it.
 */
package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import io.reactivex.functions.Consumer

object RestoreThemeErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        AppLogger.logException("Error during restore theme key from vk account", e)
    }
}
