package air.stellio.player.backup.factory

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.backup.db.BackupDatabase

/**
 * Backs up one database or preferences file through the BackupDatabase that getActiveDb picks;
 * after useEmptyDb that is the one that does nothing.
 */
abstract class BackupFactory<DB : BackupDatabase, HELPER>(private val helper: HELPER) {
    private var ready = true

    abstract fun isAvailable(): Boolean

    abstract fun getActiveDb(): DB

    protected fun backupHelper(): HELPER = helper

    protected fun isReady(): Boolean = ready

    fun useEmptyDb() {
        ready = false
    }

    fun backup() {
        if (!isAvailable()) return
        try {
            getActiveDb().backup()
        } catch (e: Exception) {
            AppLogger.logException("Backup failed", e)
        }
    }

    fun restore() {
        if (!isAvailable()) return
        try {
            getActiveDb().restore()
        } catch (e: Exception) {
            AppLogger.logException("Restore failed", e)
        }
    }

    fun hasChanges(): Boolean = !isAvailable() || getActiveDb().hasChanges()

    fun needsBackup(): Boolean = isAvailable() && getActiveDb().needsBackup()
}
