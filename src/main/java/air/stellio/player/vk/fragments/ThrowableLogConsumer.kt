/*
 * Passes any received Throwable to printDebug, serving as an error handler for subscriptions.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Utils.printDebug
import io.reactivex.functions.Consumer

internal object ThrowableLogConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        t.printDebug()
    }
}
