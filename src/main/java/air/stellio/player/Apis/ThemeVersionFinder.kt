package air.stellio.player.Apis

import android.os.Build
import org.json.JSONObject

/**
 * The download URL of the newest version of themeId that playerVersion can run, from the APK
 * URL list (see extractThemeUrl); null when the list has none.
 */
fun findThemeVersion(themesJson: String, themeId: String, playerVersion: Int): String? {
    val themeArray = JSONObject(themesJson).getJSONObject("response")
            .optJSONArray(themeId.toLowerCase()) ?: return null
    val urlName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) "url_21" else "url_19"
    for (i in 0 until themeArray.length()) {
        val jsonTheme = themeArray.getJSONObject(i)
        if (jsonTheme.getInt("fromVersion") <= playerVersion) {
            return jsonTheme.getString(urlName)
        }
    }
    return null
}
