/*
 * Handles one (success, id) result of a theme key restore. Every result is logged. On success, the
 * bind key and an "ok" marker are written to secure preferences under keys built from the entry
 * id.
 */
package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.securePreferences
import io.reactivex.functions.Consumer

class RestoreThemeKeyConsumer(private val bindKey: String) : Consumer<Pair<Boolean, String>> {

    override fun accept(pair: Pair<Boolean, String>) = logRestoreResult(pair)

    private fun logRestoreResult(pair: Pair<Boolean, String>) {
        AppLogger.logError("#RestoreKeys restore theme key: result=${pair.first}, id=${pair.second}")
        // On failure nothing is written, so any entries already stored for that id stay as they
        // are.
        if (pair.first) {
            securePreferences.put(pair.second + AbsMainActivity.bindSuffix, bindKey)
            securePreferences.put(pair.second + AbsMainActivity.keySuffix, "ok")
        }
    }
}
