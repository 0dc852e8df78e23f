/*
 * Passes a Throwable straight to Errors.toastErrorHandler and keeps no state.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Utils.Errors

internal object ErrorToastConsumer {
    fun logError(it: Throwable) {
        Errors.toastErrorHandler(it)
    }
}
