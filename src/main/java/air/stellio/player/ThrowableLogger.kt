package air.stellio.player

import air.stellio.player.Utils.printDebug

/**
 * Registered in App.onCreate. Each throwable received is only printed, never rethrown.
 */
object ThrowableLogger : io.reactivex.a0.g<Throwable> {
    override fun a(e: Throwable) {
        printDebug(e)
    }
}
