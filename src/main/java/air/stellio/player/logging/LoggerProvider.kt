/*
 * Supplies a Logger and an optional Context-based uncaught exception handler.
 */
package air.stellio.player.logging

import android.content.Context

interface LoggerProvider {

    val logger: Logger

    fun getUncaughtExceptionHandler(context: Context): Thread.UncaughtExceptionHandler?
}
