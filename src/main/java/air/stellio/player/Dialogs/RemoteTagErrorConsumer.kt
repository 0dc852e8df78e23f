/*
 * Rx error consumer that logs only the message of a failed remote tag read, as a warning.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Helpers.AppLogger

import io.reactivex.functions.Consumer

internal object RemoteTagErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) =
        AppLogger.logWarning("Error while reading remote tag: ${throwable.message}")
}
