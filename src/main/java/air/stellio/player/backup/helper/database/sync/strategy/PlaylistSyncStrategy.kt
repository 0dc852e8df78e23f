package air.stellio.player.backup.helper.database.sync.strategy

/**
 * Restores the playlists of playlist.db: the list of playlists and the table of each one.
 */
class PlaylistSyncStrategy : TablesSyncStrategy() {
    override fun isSynced(table: String) = table == "playlists" || PLAYLIST_TABLE.matches(table)

    companion object {
        private val PLAYLIST_TABLE = Regex("playlist\\d+")
    }
}
