/*
 * Reports whether backups can be written now: isBackupEnabled needs the storage write permission
 * from hasWritePermission and mounted external storage.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.ContextCompat

/**
 * Whether backups can be written to the device's storage now.
 */
object BackupUtils {
    fun hasWritePermission(): Boolean =
        ContextCompat.checkSelfPermission(App.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Storage mounted read-only reports a different state, so this returns false.
     */
    fun isBackupEnabled(): Boolean =
        hasWritePermission() && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}
