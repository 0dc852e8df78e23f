/*
 * Rx error consumer that only prints the throwable through printDebug and does not rethrow it.
 */
package air.stellio.player

import air.stellio.player.Utils.printDebug
import io.reactivex.functions.Consumer

object ErrorLogConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printDebug()
    }
}
