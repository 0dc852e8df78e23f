package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import io.reactivex.a0.g

internal class RestoreErrorConsumer(private val onFailure: () -> Unit): g<Throwable> {

    /**
     * The failure callback runs first, and then the error is logged.
     */
    override fun a(thr: Throwable) {
        onFailure()
        AppLogger.logException("Error during restore all inclusive key from vk account", thr)
    }
}
