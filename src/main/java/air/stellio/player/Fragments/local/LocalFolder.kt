/*
 * Holds one folder row; fromCursor reads parent path, path, name and id from cursor columns 0 to
 * 3.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.Helpers.playlistDB
import android.database.Cursor

class LocalFolder(
        val parentPath: String,
        val path: String,
        val name: String,
        id: Int,
        val trackCount: Int) {

    companion object {
        fun fromCursor(c: Cursor, countTracks: Boolean = false): LocalFolder {
            val folderPath = c.getString(1)
            val parentPath = c.getString(0)
            val folderName = c.getString(2)
            val id = c.getInt(3)
            // Counting queries the playlist database for each folder, so it is off by default and
            // leaves the count at 0.
            val trackCount = if (countTracks) playlistDB.countTracksInFolder(folderPath) else 0
            return LocalFolder(parentPath, folderPath, folderName, id, trackCount)
        }
    }
}
