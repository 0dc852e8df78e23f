package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

fun Activity.initBarTintManager(): c.e.a.a_2? {
    var tintManager: c.e.a.a_2? = null
    // Any setup failure is logged and yields null, so callers must handle a missing manager.
    try {
        tintManager = c.e.a.a_2(this)
        tintManager.b(true)
        tintManager.a(false)
        // Opaque black; toInt keeps the bit pattern, giving a negative Int.
        tintManager.a(0xFF000000.toInt())
    } catch (t: Throwable) {
        AppLogger.logException(t)
        tintManager = null
    }

    return tintManager
}

fun Context.hasWritePermission(): Boolean {
    return b.g.h.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
}
