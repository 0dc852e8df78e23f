/*
 * Rx error consumer that hands every throwable it receives to printDebug.
 */
package air.stellio.player.Fragments

import air.stellio.player.Utils.printDebug
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        t.printDebug()
    }

}
