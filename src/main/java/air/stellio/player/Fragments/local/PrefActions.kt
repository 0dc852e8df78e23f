/*
 * Gates a block on App.pref: runOnce runs it once per key, runEvery once per timeout in
 * milliseconds.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.App
import io.marketing.dialogs.DialogUtils

/**
 * Returns true only if the block ran; the flag is saved after the block, so a throwing block runs
 * again next time.
 */
fun runOnce(block: () -> Unit, prefKey: String) = if (!App.pref.getBoolean(prefKey, false)) {
    block()
    App.pref.edit().putBoolean(prefKey, true).apply()
    true
} else false

fun runEvery(block: () -> Unit, prefKey: String, timeout: Long = DialogUtils.defaultPeriod()) {
    val lastTime = App.pref.getLong(prefKey, 0)
    val currentMillis = System.currentTimeMillis()
    if (lastTime + timeout < currentMillis) {
        block()
        App.pref.edit().putLong(prefKey, currentMillis).apply()
    }
}
