package air.stellio.player.backup.helper.database.sync.strategy

/**
 * Restores the equalizer presets (table presets of others.db).
 */
class EqualizerSyncStrategy : TablesSyncStrategy() {
    override fun isSynced(table: String) = table == "presets"
}
