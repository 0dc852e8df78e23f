/*
 * Implements the Logger contract by ignoring every call: debug, info, warn and each error overload
 * accept their arguments and return without output or side effects.
 */
package air.stellio.player

import air.stellio.player.logging.Logger

/**
 * The internal constructor limits creation to this module, as DefaultLogFactory does.
 */
class NoOpLogger internal constructor() : Logger {
    override fun debug(tag: String, name: String, vararg args: Any) {
        // do nothing
    }

    override fun error(tag: String, name: String, ex: Throwable) {
        // do nothing
    }

    override fun info(tag: String, name: String, vararg args: Any) {
        // do nothing
    }

    override fun warn(tag: String, name: String, vararg args: Any) {
        // do nothing
    }

    override fun error(tag: String, name: String, vararg args: Any) {
        // do nothing
    }

    override fun error(tag: String, ex: Throwable) {
        // do nothing
    }
}
