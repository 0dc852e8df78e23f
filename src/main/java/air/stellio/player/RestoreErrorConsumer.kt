/*
 * Reactive error handler that runs a failure callback and then logs the throwable.
 */
package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import io.reactivex.functions.Consumer

internal class RestoreErrorConsumer(private val onFailure: () -> Unit): Consumer<Throwable> {

    override fun accept(thr: Throwable) {
        // The callback runs first; if it throws, the log line is skipped.
        onFailure()
        AppLogger.logException("Error during restore all inclusive key from vk account", thr)
    }
}
