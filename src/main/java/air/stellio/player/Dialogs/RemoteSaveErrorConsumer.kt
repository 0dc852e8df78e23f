/*
 * Rx error consumer that logs any failure of a remote tag save through AppLogger.logException.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Helpers.AppLogger

import io.reactivex.functions.Consumer

internal object RemoteSaveErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) =
        AppLogger.logException("Error while remote saving tag", throwable)
}
