package air.stellio.player.backup.helper.database.sync.strategy

import android.database.sqlite.SQLiteDatabase

/**
 * Copies data from the restored copy, attached as "tempDb", into the live database.
 */
fun interface SyncStrategy {
    fun sync(db: SQLiteDatabase)
}

/**
 * Restores whole tables: each chosen table of the copy replaces the rows with the same keys in the
 * live database, and a table the live database lacks is created first.
 */
abstract class TablesSyncStrategy : SyncStrategy {
    protected abstract fun isSynced(table: String): Boolean

    override fun sync(db: SQLiteDatabase) {
        val tables = ArrayList<Pair<String, String>>()
        db.rawQuery("SELECT name, sql FROM tempDb.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' " +
                "AND name != 'android_metadata'", null).use {
            while (it.moveToNext()) tables.add(Pair(it.getString(0), it.getString(1)))
        }
        for ((table, sql) in tables) {
            if (!isSynced(table)) continue
            val exists = db.rawQuery("SELECT 1 FROM main.sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use { it.moveToFirst() }
            if (!exists) db.execSQL(sql)
            val columns = columnsOf(db, "tempDb", table).intersect(columnsOf(db, "main", table)).joinToString(",") { "\"$it\"" }
            db.execSQL("INSERT OR REPLACE INTO main.\"$table\" ($columns) SELECT $columns FROM tempDb.\"$table\"")
        }
    }

    private fun columnsOf(db: SQLiteDatabase, schema: String, table: String): List<String> =
        db.rawQuery("PRAGMA $schema.table_info(\"$table\")", null).use {
            val names = ArrayList<String>()
            while (it.moveToNext()) names.add(it.getString(it.getColumnIndexOrThrow("name")))
            names
        }
}

/**
 * Every table of the copy.
 */
class AllTablesSyncStrategy : TablesSyncStrategy() {
    override fun isSynced(table: String) = true
}
