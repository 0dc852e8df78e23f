/*
 * Android extension helpers: one sets up a status-bar tint manager, and the other checks whether
 * external storage write permission is granted.
 */
package air.stellio.player

import androidx.core.content.ContextCompat
import com.readystatesoftware.systembartint.SystemBarTintManager

import air.stellio.player.Helpers.AppLogger
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

/**
 * Enables an opaque black status-bar tint and turns off navigation-bar tint. If construction or
 * any setter throws, the error is logged and null is returned, so callers must handle a missing
 * manager.
 */
fun Activity.initBarTintManager(): SystemBarTintManager? {
    var tintManager: SystemBarTintManager? = null
    try {
        tintManager = SystemBarTintManager(this)
        tintManager.setStatusBarTintEnabled(true)
        tintManager.setNavigationBarTintEnabled(false)
        tintManager.setStatusBarTintColor(0xFF000000.toInt())
    } catch (t: Throwable) {
        AppLogger.logException(t)
        tintManager = null
    }

    return tintManager
}

fun Context.hasWritePermission(): Boolean {
    // True only when the result equals PERMISSION_GRANTED, so a denied permission gives false.
    return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
}
