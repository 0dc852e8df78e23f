package air.stellio.player.backup.helper.database.sync.strategy

import air.stellio.player.Helpers.Constants

/**
 * Restores the tables of others.db that no other choice covers.
 */
class SettingsSyncStrategy : TablesSyncStrategy() {
    override fun isSynced(table: String) =
        table != "covers" && table != "presets" && table != "lyrics" && table != Constants.queryTable
}
