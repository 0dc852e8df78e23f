package air.stellio.player.backup.common.helper

import air.stellio.player.backup.db.DatabaseClient
import air.stellio.player.backup.helper.database.sync.SyncBackupDatabaseHelper
import air.stellio.player.backup.helper.database.sync.strategy.AllTablesSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.SyncStrategy
import android.content.Context

object BackupDatabaseHelperCreator {
    /**
     * The strategies run one after another in one restore; with none given, every table of the
     * copy is restored.
     */
    fun create(context: Context, client: DatabaseClient, strategies: List<SyncStrategy>?): BackupDatabaseHelper {
        val strategy: SyncStrategy = if (strategies == null) {
            AllTablesSyncStrategy()
        } else {
            SyncStrategy { db -> strategies.forEach { it.sync(db) } }
        }
        return SyncBackupDatabaseHelper.create(context, client, strategy)
    }
}
