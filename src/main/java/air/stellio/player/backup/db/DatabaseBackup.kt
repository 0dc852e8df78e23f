package air.stellio.player.backup.db

import air.stellio.player.backup.common.helper.BackupDatabaseHelper
import air.stellio.player.backup.observer.ChangeListener

/**
 * A database backed up as a copy of its file; a restore merges the copy into it through the
 * helper, and the listener hears of the data that changed.
 */
class DatabaseBackup(
    private val database: SqliteDatabaseWrapper,
    private val helper: BackupDatabaseHelper,
    private val listener: ChangeListener?
) : BackupDatabase {

    override fun backup() {
        // A database in WAL mode keeps its last writes beside its file until a checkpoint.
        database.database.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        helper.backupDatabase()
    }

    override fun restore() {
        if (!helper.hasBackup()) return
        helper.syncDatabase()
        listener?.onDataChanged(database.name)
    }

    override fun hasChanges(): Boolean = helper.hasChanges()

    override fun needsBackup(): Boolean = !helper.hasBackup()
}
