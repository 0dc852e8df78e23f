/*
 * Computes an on/off flag and an integer code from the Android version and the firmware display
 * string; validInt turns the flag into 1 or 0 for callers that need a number.
 */
package air.stellio.player.Datas.x

import air.stellio.player.Utils.RomUtils
import android.os.Build

class DeviceFlag(
    val valid: Boolean,
    val code: Int
) {
    val validInt: Int
        get() {
            return if (valid)
                1
            else
                0
        }

    companion object {
        // The flag is off before Lollipop and on the firmware builds matched below.
        fun detect(): DeviceFlag {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Checked first, so Samsung devices get true with code -1 whatever their display
                // string.
                if (RomUtils.isSamsung) return DeviceFlag(true, -1)

                Build.DISPLAY?.trim()?.contains("Mod_KangVip")?.let {
                    if (it) return DeviceFlag(false, 0)
                }

                Build.DISPLAY?.trim()?.startsWith("Flyme")?.let {
                    if (it) return DeviceFlag(false, 0)
                }

                if (Build.DISPLAY.trim().startsWith("SCL-L01")) {
                    return DeviceFlag(false, 0)
                }

                // Any other Lollipop-or-newer build falls through to true with code 0.
                return DeviceFlag(true, 0)
            } else return DeviceFlag(false, 0)
        }
    }
}
