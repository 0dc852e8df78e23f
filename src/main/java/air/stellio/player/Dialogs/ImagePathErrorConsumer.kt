/*
 * Rx error consumer that logs any throwable raised while getting an image path, using
 * AppLogger.logException.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Helpers.AppLogger

import io.reactivex.functions.Consumer

internal object ImagePathErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) =
        AppLogger.logException("Error during getting image path", throwable)
}
