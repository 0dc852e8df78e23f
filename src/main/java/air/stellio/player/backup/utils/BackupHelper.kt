package air.stellio.player.backup.utils

/**
 * Text for the offer to back up.
 */
object BackupHelper {
    /** Where the backup goes, for the dialog's subtitle. */
    fun getSubtitleArgument(): String = BackupFilesCore.backupDir.path
}
