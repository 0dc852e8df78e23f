/*
 * Sends app log messages, each tagged "splayer", to a Logger supplied through setLogger. Every log
 * method except logDebug dereferences the logger with !!, so setLogger must be called before them
 * or they throw a NullPointerException.
 */
package air.stellio.player.Helpers

import air.stellio.player.logging.Logger

object AppLogger {
    private var logger: Logger? = null

    private var TAG = "splayer"

    fun setLogger(logger: Logger) {
        AppLogger.logger = logger
    }

    fun logInfo(message: String) {
        logger!!.info(TAG, message)
    }

    // Silently skipped while no logger is set
    fun logDebug(message: String) {
        logger?.debug(TAG, message)
    }

    fun logWarning(message: String) {
        logger!!.warn(TAG, message)
    }

    fun logFormatted(
        message: String,
        vararg objects: Any
    ) {
        // The varargs are spread into Logger.error, which does the formatting.
        logger!!.error(TAG, message, *objects)
    }

    fun logException(
        message: String,
        e: Throwable
    ) {
        logger!!.error(TAG, message, e)
    }

    fun logException(e: Throwable) {
        logger!!.error(TAG, e)
    }

    fun logError(message: String) {
        logger!!.error(TAG, message)
    }
}
