package air.stellio.player.backup.helper.database.sync.strategy

import air.stellio.player.Helpers.Constants

/**
 * Restores the saved lyrics and the queries they were found with (others.db).
 */
class LyricsSyncStrategy : TablesSyncStrategy() {
    override fun isSynced(table: String) = table == "lyrics" || table == Constants.queryTable
}
