/*
 * RxJava consumer that passes each throwable to printDebug for logging.
 */
package air.stellio.player

import air.stellio.player.Utils.printDebug

object ThrowableLogger : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printDebug()
    }
}
