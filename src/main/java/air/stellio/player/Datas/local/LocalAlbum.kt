/*
 * Holds one album row; fromCursor reads id, title and a compilation flag that is true only when
 * column 2 equals 1.
 */
package air.stellio.player.Datas.local

import android.database.Cursor

class LocalAlbum(
    val albumId: Long,
    val title: String,
    val isCompilation: Boolean
) {

    companion object {
        fun fromCursor(c: Cursor) = LocalAlbum(
            c.getLong(0),
            c.getString(1),
            c.getInt(2) == 1
        )
    }
}
