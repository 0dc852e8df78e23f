/*
 * Refreshes a copy of a client database and merges it into the live one. syncDatabase derives a
 * backup-named path in the app's database folder for each inherited database file. It hands the
 * existing files and those paths to copyData, then opens the copy once with the client's version
 * and upgrade callback. It next attaches the first copy to the source database as tempDb, runs the
 * sync strategy inside a transaction, detaches, and deletes every copy.
 */
package air.stellio.player.backup.helper.database.sync

import air.stellio.player.Helpers.AppLogger
import air.stellio.player.backup.common.helper.BackupDatabaseHelper
import air.stellio.player.backup.db.DatabaseClient
import air.stellio.player.backup.helper.database.sync.strategy.SyncStrategy

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.io.IOException

class SyncBackupDatabaseHelper(
    private val context: Context,
    dbName: String,
    private val version: Int,
    private val onUpgrade: (SQLiteDatabase, Int, Int) -> Unit,
    private val sourceDb: SQLiteDatabase,
    private val syncStrategy: SyncStrategy
) : BackupDatabaseHelper(context, dbName) {

    companion object {
        fun create(
            context: Context,
            client: DatabaseClient,
            syncStrategy: SyncStrategy
        ): SyncBackupDatabaseHelper {
            return SyncBackupDatabaseHelper(
                context,
                client.databaseName,
                client.databaseVersion(),
                client::onUpgrade,
                client.openDatabase(),
                syncStrategy
            )
        }
    }

    private val backupDbName = toBackupName(dbName)

    @Throws(IOException::class)
    override fun syncDatabase() {
        val dbFiles = getDbFiles()
        val newDbFiles = dbFiles.map {
            context.getDatabasePath(toBackupName(it.name))
        }

        copyData(getExistingFiles(), newDbFiles)
        // This runs before the attach, so the strategy works against the copy after it has been
        // opened at the client's version.
        upgradeDatabase()

        // getDbFiles must return at least one file, and only this first copy is attached.
        val db = newDbFiles[0]

        try {
            // The attach happens outside the transaction. A failure here or in the strategy is
            // logged and not rethrown, so syncDatabase still returns normally and the copies are
            // still deleted.
            sourceDb.execSQL("ATTACH DATABASE '$db' AS tempDb")
            sourceDb.beginTransaction()

            syncStrategy.sync(sourceDb)

            // Without this mark, the endTransaction below rolls back the strategy's changes.
            sourceDb.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLogger.logException("#BackupVkDb Error during attach to database: $backupDbName", e)
        } finally {
            try {
                // The transaction is ended before DETACH because SQLite refuses to detach a
                // database while a transaction is open.
                sourceDb.endTransaction()

                sourceDb.execSQL("DETACH tempDb")
            } catch (e: Exception) {
                AppLogger.logException("#BackupVkDb Error during detach from database: $backupDbName", e)
            }
        }

        // Exceptions from copyData or upgradeDatabase end the call before this line, which leaves
        // the copies in place.
        newDbFiles.forEach { it.delete() }
    }

    private fun upgradeDatabase() {
        UpgradeOpenHelper(context, backupDbName, version, onUpgrade).apply {
            // Reading writableDatabase opens the copy at the given version. The handle is closed
            // at once, so only the effect of opening it on the file remains.
            writableDatabase
            close()
        }
    }
}
