/*
 * Supplies a logger that discards every message and hands back whatever uncaught-exception handler
 * the JVM currently has installed.
 */
package air.stellio.player

import air.stellio.player.logging.Logger
import air.stellio.player.logging.LoggerProvider
import android.content.Context

class DefaultLogFactory : LoggerProvider {

    override val logger: Logger
        get() = NoOpLogger()

    override fun getUncaughtExceptionHandler(context: Context): Thread.UncaughtExceptionHandler? {
        // May return null when no default handler is set.
        return Thread.getDefaultUncaughtExceptionHandler()
    }

    companion object DefaultLogFactoryHolder {
        fun create(): LoggerProvider {
            return DefaultLogFactory()
        }
    }

}
