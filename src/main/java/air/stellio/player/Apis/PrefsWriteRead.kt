/*
 * Keeps values as strings in App.pref; write commits synchronously, and a missing key reads as
 * null.
 */
package air.stellio.player.Apis

import air.stellio.player.App
import android.annotation.SuppressLint

class PrefsWriteRead : WriteRead {
    @SuppressLint("ApplySharedPref")
    override fun write(key: String, value: String) {
        App.pref.edit().putString(key, value).commit()
    }

    override fun read(key: String): String? {
        return App.pref.getString(key, null)
    }
}
