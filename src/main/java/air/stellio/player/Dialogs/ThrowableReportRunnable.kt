/*
 * Runnable that hands the given throwable to Errors.toastErrorHandler when run.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Utils.Errors

internal class ThrowableReportRunnable(private val throwable: Throwable) : Runnable {

    override fun run() = Errors.toastErrorHandler(throwable)
}
