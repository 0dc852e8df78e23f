/*
 * Decides which BackupDatabase callers get for one client's database. getActiveDb hands out a
 * shared EmptyBackupDatabase when backups are disabled in BackupUtils or the inherited isReady
 * check fails. Otherwise it opens the client's database, wraps it, and builds a DatabaseBackup
 * with the inherited helper and the change listener. Both instances are created lazily and cached,
 * so the check runs on every call but the real database is opened at most once.
 */
package air.stellio.player.backup.factory

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Utils.BackupUtils
import air.stellio.player.backup.common.helper.BackupDatabaseHelper
import air.stellio.player.backup.common.helper.BackupDatabaseHelperCreator
import air.stellio.player.backup.db.BackupDatabase
import air.stellio.player.backup.db.DatabaseBackup
import air.stellio.player.backup.db.DatabaseClient
import air.stellio.player.backup.db.EmptyBackupDatabase
import air.stellio.player.backup.db.SqliteDatabaseWrapper
import air.stellio.player.backup.helper.database.sync.strategy.SyncStrategy
import air.stellio.player.backup.observer.ChangeListener

import android.content.Context

class SQLiteDatabaseBackupFactory(
    private val client: DatabaseClient,
    backupDatabaseHelper: BackupDatabaseHelper,
    private val dataChangedListener: ChangeListener?
) : BackupFactory<BackupDatabase, BackupDatabaseHelper>(backupDatabaseHelper) {

    companion object {
        fun create(
            context: Context,
            client: DatabaseClient,
            strategies: List<SyncStrategy>? = null,
            dataChangedListener: ChangeListener
        ): SQLiteDatabaseBackupFactory {
            // The helper is built from the context, the client and the optional sync strategies
            // before the factory that holds it.
            val backupDatabaseHelper = BackupDatabaseHelperCreator.create(context, client, strategies)
            return SQLiteDatabaseBackupFactory(client, backupDatabaseHelper, dataChangedListener)
        }
    }

    private val dbName = client.databaseName

    private val emptyDb: BackupDatabase by lazy { EmptyBackupDatabase() }
    /**
     * This is created on the first request that passes the check. After that the same open
     * database is reused, even if getActiveDb later switches back to the empty one.
     */
    private val backupDb: BackupDatabase by lazy { createDatabase() }

    override fun isAvailable() = client.isAvailable()

    private fun shouldUseEmptyDb(): Boolean {
        // Either condition on its own selects the empty database.
        return !BackupUtils.isBackupEnabled() || !isReady()
    }

    private fun createDatabase(): BackupDatabase {
        AppLogger.logDebug("#BackupVkDb create db: $dbName")

        val database = client.openDatabase()
        val sqliteDatabaseWrapper = SqliteDatabaseWrapper(database)

        return DatabaseBackup(sqliteDatabaseWrapper, backupHelper(), dataChangedListener)
    }

    override fun getActiveDb(): BackupDatabase {
        return if (shouldUseEmptyDb()) {
            AppLogger.logDebug("#BackupVkDb use empty db: $dbName")
            emptyDb
        } else {
            backupDb
        }
    }
}
