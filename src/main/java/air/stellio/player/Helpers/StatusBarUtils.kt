/*
 * Switches the status bar between dark and light icons using a strategy chosen once from the ROM
 * and the API level. On MIUI at API 23 and above, both the system UI flag and the MIUI extra flag
 * are set. Older MIUI gets only the extra flag, other ROMs at 23 and above get only the flag, and
 * below 23 nothing happens.
 */
package air.stellio.player.Helpers

import air.stellio.player.Utils.RomUtils
import air.stellio.player.Utils.printDebug
import android.os.Build
import android.view.View
import android.view.Window

class StatusBarHelper {

    companion object {

        fun setDarkStatusBar(window: Window, dark: Boolean) {
            try {
                // With a null strategy the call does nothing, and any exception is only printed.
                strategy?.setDarkStatusBar(window, dark)
            } catch (e: Exception) {
                e.printDebug()
            }

        }
    }
}

private val strategy: DarkModeStrategy? = if (RomUtils.isMiui) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Applies the standard flag first and then the MIUI one, so both take effect.
        object : MarshmallowDarkModeStrategy() {
            private val miuiStrategy = MiuiDarkModeStrategy()

            override fun setDarkStatusBar(window: Window, dark: Boolean) {
                super.setDarkStatusBar(window, dark)
                miuiStrategy.setDarkStatusBar(window, dark)
            }
        }
    } else {
        MiuiDarkModeStrategy()
    }
} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    MarshmallowDarkModeStrategy()
} else {
    null
}

private interface DarkModeStrategy {
    fun setDarkStatusBar(window: Window, dark: Boolean)
}

private open class MarshmallowDarkModeStrategy : DarkModeStrategy {
    override fun setDarkStatusBar(window: Window, dark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var uiVisibility = window.decorView.systemUiVisibility
            uiVisibility = if (dark) {
                // When dark is true this sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark
                // icons. When it is false only that bit is cleared and the other flags are kept.
                uiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                uiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            window.decorView.systemUiVisibility = uiVisibility
        }
    }
}

private class MiuiDarkModeStrategy : DarkModeStrategy {
    override fun setDarkStatusBar(window: Window, dark: Boolean) {
        try {
            // The MIUI flag and method are looked up by reflection. Where they do not exist, the
            // exception is swallowed and nothing changes.
            val clazz = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
            val darkModeFlag = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").get(null)
            val extraFlagField = window.javaClass.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
            extraFlagField.invoke(window, if (dark) darkModeFlag else 0, darkModeFlag)
        } catch (e: Exception) {
        }

    }
}
