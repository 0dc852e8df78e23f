/*
 * Saves a list in preferences as one string joined by ",," and reads it back, turning the text
 * "null" into null before transform runs.
 */
@file:JvmName("SharedPrefsUtils")

package air.stellio.player.Datas.states

import air.stellio.player.menu.toArrayList
import android.content.SharedPreferences

fun <T> SharedPreferences.Editor.putIterable(key: String, list: Iterable<T>): SharedPreferences.Editor {
    putString(key, list.joinToString(",,"))
    return this
}

fun <T> SharedPreferences.getArrayList(key: String, list: ArrayList<T>?, transform: (String?) -> T): ArrayList<T>? {
    // A missing or blank value gives back the passed default list.
    val string = getString(key, null) ?: return list
    if (string.isBlank()) return list
    return string.split(",,").map { if (it == "null") null else it }.map(transform).toArrayList()
}
