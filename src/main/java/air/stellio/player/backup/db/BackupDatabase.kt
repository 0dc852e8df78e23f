package air.stellio.player.backup.db

/**
 * One backed-up piece of data: it can be written to the backup folder and read back from it.
 */
interface BackupDatabase {
    fun backup()

    fun restore()

    /** Whether the data changed since the last backup. */
    fun hasChanges(): Boolean

    /** Whether no backup of the data exists yet. */
    fun needsBackup(): Boolean
}
