package air.stellio.player.backup.utils

import air.stellio.player.App
import android.os.Environment
import java.io.File

/**
 * The backup folder on the device's storage ("backup_folder" setting, else Stellio/Backup on the
 * external storage) and the files in it.
 */
object BackupFilesCore {
    val backupDir: File
        get() = App.pref.getString("backup_folder", null)?.let { File(it) }
            ?: File(Environment.getExternalStorageDirectory(), "Stellio/Backup")

    fun getBackupFile(name: String): File = File(backupDir.apply { mkdirs() }, name)

    /**
     * When the last backup was written, or null when the folder holds none.
     */
    fun getModifiedTime(): Long? =
        backupDir.listFiles()?.filter { it.isFile }?.maxOfOrNull { it.lastModified() }
}
