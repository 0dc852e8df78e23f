/*
 * Toasts an error only when built with task index 1 or 3; errors for any other index are dropped
 * without notice.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Utils.Errors

internal class SdcardErrorAction(private val taskIndex: Int) {
    fun reportTaskError(it: Throwable) {
        if (taskIndex == 1 || taskIndex == 3) {
            Errors.toastErrorHandler(it)
        }
    }
}
