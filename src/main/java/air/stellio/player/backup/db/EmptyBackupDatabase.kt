package air.stellio.player.backup.db

/**
 * Stands for data the user left out of the backup: nothing is written or read, and it never holds
 * up the others.
 */
class EmptyBackupDatabase : BackupDatabase {
    override fun backup() = Unit

    override fun restore() = Unit

    override fun hasChanges(): Boolean = true

    override fun needsBackup(): Boolean = false
}
