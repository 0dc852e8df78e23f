/*
 * Top-level theme state and helpers: a fixed flag, the Firebase remote config, a mutable override
 * flag and current ThemeInfo, plus functions that turn a theme name into a short key and that
 * detect night mode.
 */
package air.stellio.player

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration

val isEnabled = true

@SuppressLint("StaticFieldLeak")
lateinit var remoteConfig: com.google.firebase.remoteconfig.FirebaseRemoteConfig

var overrideFlag = false

var theme: ThemeInfo? = null

/**
 * A null name maps to "jfrost" for the Skin1_jfrost style and to "classic" for any other style.
 */
fun resolveThemeName(themeName: String?, styleId: Int) : String =
    when (themeName) {
        null -> if (styleId == R.style.Skin1_jfrost) "jfrost" else "classic"
        else -> {
            val dotIndex = themeName.indexOf(".")
            if (dotIndex != -1)
                // Drops everything up to and including the first dot, so "a.b.c" becomes "b.c".
                themeName.substring(dotIndex + 1)
            else
                themeName
        }
    }

fun Context.isNightMode(): Boolean {
    // Masks uiMode with UI_MODE_NIGHT_MASK and compares the result to UI_MODE_NIGHT_YES. Missing
    // resources or configuration gives false.
    return resources
        ?.configuration
        ?.let { configuration -> (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES }
        ?: false
}
