/*
 * Binds null as an empty string, so the column never receives SQL NULL.
 */
package air.stellio.player.Tasks

import android.database.sqlite.SQLiteStatement

fun SQLiteStatement.bindNullableString(index: Int, value: String?) {
    this.bindString(index, value ?: "")
}
