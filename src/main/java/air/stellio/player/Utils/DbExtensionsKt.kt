/*
 * SQLite schema checks that return nullable booleans, where null means the answer could not be
 * found; addColumnIfNotExists builds on isColumnExists.
 */
package air.stellio.player.Utils

import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.isColumnExists(tableName: String, columnName: String): Boolean? {
    try {
        val cursor = rawQuery("PRAGMA table_info($tableName)", null)
        return cursor.use { cursorOk ->
            if (cursorOk.moveToFirst()) {
                do {
                    val name = cursorOk.getString(1)
                    if (columnName == name) {
                        return@use true
                    }
                } while (cursorOk.moveToNext())
                return@use false
            }
            null
        }
    } catch (e: Exception) {
        e.printDebug()
        return null
    }
}

fun SQLiteDatabase.isTableExists(tableName: String): Boolean? {
    try {
        val cursor = query(
            "sqlite_master", null, "type = ? AND name = ?", arrayOf("table", tableName),
            null, null, null, "1"
        )
        // The "1" limit caps the lookup at one row, so any row means the table exists.
        return cursor.use { it.moveToFirst() }
    } catch (e: Exception) {
        e.printDebug()
        return null
    }
}

fun SQLiteDatabase.addColumnIfNotExists(tableName: String, columnName: String, columnType: String) {
    // Compares with false, so a null result from a missing table or a failed query adds nothing.
    if (isColumnExists(tableName, columnName) == false) {
        execSQL("ALTER TABLE $tableName" +
                " ADD COLUMN $columnName $columnType;"
        )
    }
}
