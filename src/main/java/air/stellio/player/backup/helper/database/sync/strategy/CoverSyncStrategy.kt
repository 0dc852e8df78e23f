package air.stellio.player.backup.helper.database.sync.strategy

/**
 * Restores the found covers (table covers of others.db).
 */
class CoverSyncStrategy : TablesSyncStrategy() {
    override fun isSynced(table: String) = table == "covers"
}
