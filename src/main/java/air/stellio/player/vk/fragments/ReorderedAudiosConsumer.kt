/*
 * Logs a debug line after a reorder request succeeds and ignores the Boolean result.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Helpers.AppLogger
import io.reactivex.functions.Consumer

internal object ReorderedAudiosConsumer : Consumer<Boolean> {

    override fun accept(t: Boolean) {
        AppLogger.logDebug("reordered audios")
    }
}
