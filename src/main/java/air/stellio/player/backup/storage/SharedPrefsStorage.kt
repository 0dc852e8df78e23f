/*
 * Copies a preferences file to and from a plain map, with accepts filtering entries on both read
 * and write, so a subclass narrows both at once.
 */
package air.stellio.player.backup.storage

import android.content.SharedPreferences

/**
 * The entries of a preferences file that a backup holds: read them all, or write them back.
 */
open class SharedPrefsStorage(val prefs: SharedPreferences) {

    /**
     * Null entries are skipped here; subclasses may narrow this further.
     */
    protected open fun accepts(key: String, value: Any?): Boolean = value != null

    fun read(): Map<String, Any?> = prefs.all.filter { (key, value) -> accepts(key, value) }

    @Suppress("UNCHECKED_CAST")
    fun write(values: Map<String, Any?>) {
        val editor = prefs.edit()
        for ((key, value) in values) {
            if (!accepts(key, value)) continue
            // Values of any other type fall through unwritten, and all puts commit together,
            // asynchronously, at apply.
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
            }
        }
        editor.apply()
    }
}
