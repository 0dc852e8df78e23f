package air.stellio.player.backup.storage

import android.content.SharedPreferences

/**
 * The secure preferences file ("VkPref"): its keys and values are stored encrypted, so only the
 * encrypted strings are copied, unchanged.
 */
class VkPrefsStorage(prefs: SharedPreferences) : SharedPrefsStorage(prefs) {
    override fun accepts(key: String, value: Any?): Boolean = value is String
}
