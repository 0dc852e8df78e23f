package air.stellio.player.backup.db

import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * The open database being backed up, named by its file.
 */
class SqliteDatabaseWrapper(val database: SQLiteDatabase) {
    val name: String
        get() = File(database.path).name
}
