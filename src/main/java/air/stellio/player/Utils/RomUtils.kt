/*
 * Detects the device vendor and ROM: HTC and Samsung by Build.MANUFACTURER, MIUI by system
 * properties, and whether the framework enables translucent system bars.
 */
package air.stellio.player.Utils

import android.annotation.SuppressLint
import android.content.res.Resources
import android.os.Build

import java.io.IOException

object RomUtils {
    private const val miuiVersionCodeProp = "ro.miui.ui.version.code"

    private const val miuiVersionNameProp = "ro.miui.ui.version.name"

    private const val miuiStorageProp = "ro.miui.internal.storage"

    val isHtc: Boolean
        get() = "htc".equals(Build.MANUFACTURER, ignoreCase = true)

    val isMiui: Boolean
        @SuppressLint("PrivateApi")
        get() = try {
            val prop = Class.forName("android.os.SystemProperties")
            val method = prop.getMethod("get", String::class.java)
            val keys = listOf(miuiVersionCodeProp, miuiVersionNameProp, miuiStorageProp)

            // SystemProperties.get is reached by reflection and returns an empty string for an
            // unset key, so any MIUI property with a value means MIUI.
            keys.any { (method.invoke(null, it) as String).isNotEmpty() }
        } catch (e: IOException) {
            false
        }

    val isSamsung: Boolean
        get() = "samsung".equals(Build.MANUFACTURER, ignoreCase = true)

    /** On API 19 the ROM says whether it draws translucent system bars (framework bool config_enableTranslucentDecor). */
    fun isTranslucentStatusSupported(): Boolean {
        val res = Resources.getSystem()
        val id = res.getIdentifier("config_enableTranslucentDecor", "bool", "android")
        // getIdentifier returns 0 when the config is absent, which keeps getBoolean from being
        // called on a missing id.
        return id != 0 && res.getBoolean(id)
    }
}
