package air.stellio.player.backup.common.helper

import air.stellio.player.backup.utils.BackupFilesCore
import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Copies a database's file to the backup folder, and brings the saved copy back (syncDatabase).
 */
abstract class BackupDatabaseHelper(private val context: Context, private val dbName: String) {

    /**
     * Puts the data of the saved copy back into the live database.
     */
    @Throws(IOException::class)
    abstract fun syncDatabase()

    /** The live database file. */
    protected fun getDbFiles(): List<File> = listOf(context.getDatabasePath(dbName))

    /** The saved copies in the backup folder, in the order of getDbFiles. */
    protected fun getExistingFiles(): List<File> = getDbFiles().map { BackupFilesCore.getBackupFile(it.name) }

    protected fun toBackupName(name: String) = "backup_$name"

    /**
     * Copies each file to its partner, the files that are missing aside.
     */
    @Throws(IOException::class)
    protected fun copyData(from: List<File>, to: List<File>) {
        for ((source, target) in from.zip(to)) {
            if (source.exists()) {
                target.parentFile?.mkdirs()
                source.copyTo(target, overwrite = true)
            }
        }
    }

    @Throws(IOException::class)
    fun backupDatabase() {
        copyData(getDbFiles(), getExistingFiles())
    }

    fun hasBackup(): Boolean = getExistingFiles()[0].exists()

    /**
     * True when the live file or its write-ahead log was written after the saved copy, or there is
     * no copy.
     */
    fun hasChanges(): Boolean = getDbFiles()[0].let { maxOf(it.lastModified(), File("$it-wal").lastModified()) } >
            getExistingFiles()[0].lastModified()
}
