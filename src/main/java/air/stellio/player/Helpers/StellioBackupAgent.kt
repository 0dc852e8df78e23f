/*
 * Registers the main_pref preferences and two database files with Android's backup service under
 * the keys "prefs" and "databases". notifyDataChanged requests a new backup pass after data
 * changes.
 */
package air.stellio.player.Helpers

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupHelper
import android.app.backup.BackupManager
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import android.content.Context

class StellioBackupAgent : BackupAgentHelper() {
    override fun onCreate() {
        // предопределенный Helper, который делает всю магию
        var helper: BackupHelper = SharedPreferencesBackupHelper(this,
                "main_pref")
        addHelper("prefs", helper)
        // возьмем и файл базы данных
        helper = FileBackupHelper(this,
                getDatabasePath(OthersDB.DATABASE_NAME).toRelativeString(filesDir),
                getDatabasePath("playlist.db").toRelativeString(filesDir))
        // FileBackupHelper resolves names against filesDir, so the database paths are given
        // relative to it.
        addHelper("databases", helper)
    }


    companion object {
        fun notifyDataChanged(context: Context) {
            val backupManager = BackupManager(context)
            // This only schedules a backup; the system calls the agent later.
            backupManager.dataChanged()
        }
    }
}
