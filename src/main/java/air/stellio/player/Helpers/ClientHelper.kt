package air.stellio.player.Helpers

import air.stellio.player.backup.db.DatabaseClient

/**
 * The database of covers, equalizer presets and lyrics (others.db), for its backup.
 */
object ClientHelper {
    fun client(): DatabaseClient = component
}
