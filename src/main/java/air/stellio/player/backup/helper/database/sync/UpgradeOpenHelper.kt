package air.stellio.player.backup.helper.database.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens a restored copy of a database and upgrades it to the app's schema with the app's own
 * upgrade; a copy that is not there is built from scratch the same way.
 */
class UpgradeOpenHelper(
    context: Context,
    name: String,
    private val version: Int,
    private val upgrade: (SQLiteDatabase, Int, Int) -> Unit
) : SQLiteOpenHelper(context, name, null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        upgrade(db, 0, version)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        upgrade(db, oldVersion, newVersion)
    }
}
