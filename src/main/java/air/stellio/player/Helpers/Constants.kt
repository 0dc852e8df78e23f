/*
 * Stores and reads covers and equalizer presets in others.db through the helper's writable
 * database. Cover rows are keyed by identifier, and a second save for the same identifier replaces
 * the first because of the table's conflict rule. Preset writes and deletes report the database to
 * App.onBackupDataChanged, while cover writes do not. Preset columns are written and read by name,
 * so addPreset, readPreset and the presets schema in OthersDB must list the same columns.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.PresetData
import android.content.ContentValues
import android.content.Context
import android.database.Cursor

/**
 * The app component behind `component`: covers found for tracks and albums, and the equalizer
 * presets, both kept in others.db.
 */
class Constants(context: Context) : OthersDB(context) {

    /**
     * Each use calls writableDatabase again; SQLiteOpenHelper returns the same open database once
     * it has been opened.
     */
    private val db
        get() = writableDatabase

    /**
     * The covers table replaces on identifier conflict, so a second call for an identifier
     * overwrites the whole row. Optional arguments that are left out are stored as NULL.
     */
    fun insertCover(identifier: String, imageCachedPath: String, url: String, isFromGallery: Boolean,
                    imageHash: String? = null, imageCachedPreviewPath: String? = null,
                    imageCachedPlaylistPath: String? = null) {
        db.insert("covers", null, ContentValues().apply {
            put("identifier", identifier)
            put("path", imageCachedPath)
            put("url", url)
            // queryCover reads this column back as true only when it holds 1.
            put("from_gallery", if (isFromGallery) 1 else 0)
            put("hash", imageHash)
            put("preview_path", imageCachedPreviewPath)
            put("playlist_path", imageCachedPlaylistPath)
        })
    }

    /**
     * Removes the identifier's row, so isImageCached turns false again.
     */
    fun deleteCover(identifier: String) {
        db.delete("covers", "identifier = ?", arrayOf(identifier))
    }

    fun findImagePath(identifier: String): ImagePathData? = queryCover("identifier = ?", identifier)

    /**
     * A cover already fetched from this url, or whose cached file is this path.
     */
    fun getCoverByUrl(url: String): ImagePathData? = queryCover("url = ? OR path = ?", url, url)

    /**
     * True when a cover was stored for the identifier, the no-cover marker included.
     */
    fun isImageCached(identifier: String): Boolean =
            db.query("covers", arrayOf("identifier"), "identifier = ?", arrayOf(identifier), null, null, null)
                    .use { it.moveToFirst() }

    /**
     * Asks for at most one row, and columns are read by position: path, preview_path, hash,
     * from_gallery, playlist_path. Returns null when no row matches.
     */
    private fun queryCover(selection: String, vararg args: String): ImagePathData? =
            db.query("covers", arrayOf("path", "preview_path", "hash", "from_gallery", "playlist_path"),
                    selection, arrayOf(*args), null, null, null, "1").use {
                if (it.moveToFirst()) ImagePathData(it.getString(0), it.getString(1), it.getString(2),
                        it.getInt(3) == 1, it.getString(4)) else null
            }

    /**
     * Saving under an existing name replaces that preset, because name is UNIQUE ON CONFLICT
     * REPLACE. The replacement row gets a new _id, so getPresets then lists the preset last.
     */
    fun addPreset(name: String, band0: Int, band1: Int, band2: Int, band3: Int, band4: Int, band5: Int,
                  band6: Int, band7: Int, band8: Int, band9: Int, band10: Int, band11: Int, band12: Int,
                  btn13: Boolean, btn14: Boolean, band15: Int,
                  band16: Float, band17: Float, band18: Float, band19: Float,
                  band20: Int, band21: Int, band22: Float, band23: Float, band24: Float,
                  btn25: Boolean, btnPro: Boolean) {
        // The array index becomes the column suffix, so band0..band12 must stay in this order.
        val bands = intArrayOf(band0, band1, band2, band3, band4, band5, band6, band7, band8, band9, band10, band11, band12)
        db.insert("presets", null, ContentValues().apply {
            put("name", name)
            bands.forEachIndexed { i, band -> put("band$i", band) }
            // Booleans go into INTEGER columns as 1 or 0, which readPreset's bool() reads back.
            put("btn13", btn13)
            put("btn14", btn14)
            put("band15", band15)
            put("band16", band16)
            put("band17", band17)
            put("band18", band18)
            put("band19", band19)
            put("band20", band20)
            put("band21", band21)
            put("band22", band22)
            put("band23", band23)
            put("band24", band24)
            put("btn25", btn25)
            put("btnPro", btnPro)
        })
        App.onBackupDataChanged(databaseName)
    }

    fun deletePreset(name: String) {
        db.delete("presets", "name = ?", arrayOf(name))
        App.onBackupDataChanged(databaseName)
    }

    /**
     * COUNT always returns exactly one row, so moveToFirst succeeds even on an empty table, which
     * reads as 0.
     */
    val presetsCount: Int
        get() = db.rawQuery("SELECT COUNT(_id) FROM presets", null).use {
            it.moveToFirst()
            it.getInt(0)
        }

    fun presetExists(name: String): Boolean =
            db.query("presets", arrayOf("_id"), "name = ?", arrayOf(name), null, null, null).use { it.moveToFirst() }

    /**
     * Presets in the order they were added.
     */
    fun getPresets(): ArrayList<PresetData> =
            db.query("presets", null, null, null, null, null, "_id").use { c ->
                ArrayList<PresetData>(c.count).apply {
                    // The cursor starts before the first row, so moveToNext visits each row once.
                    // An empty table gives an empty list.
                    while (c.moveToNext()) add(readPreset(c))
                }
            }

    /**
     * Columns are looked up by name, and a missing column throws IllegalArgumentException. Only a
     * stored 1 reads as true.
     */
    private fun readPreset(c: Cursor): PresetData {
        fun int(column: String) = c.getInt(c.getColumnIndexOrThrow(column))
        fun float(column: String) = c.getFloat(c.getColumnIndexOrThrow(column))
        fun bool(column: String) = int(column) == 1
        return PresetData(c.getString(c.getColumnIndexOrThrow("name")),
                int("band0"), int("band1"), int("band2"), int("band3"), int("band4"), int("band5"), int("band6"),
                int("band7"), int("band8"), int("band9"), int("band10"), int("band11"), int("band12"),
                bool("btn13"), bool("btn14"), int("band15"),
                float("band16"), float("band17"), float("band18"), float("band19"),
                int("band20"), int("band21"), float("band22"), float("band23"), float("band24"),
                bool("btn25"), bool("btnPro"))
    }

    companion object {
        /**
         * Stored in place of a path or url when no cover was found, so the track is not looked up
         * again.
         */
        const val placeholder = "no_cover"

        /**
         * What a missing path reads as once it went through string formatting.
         */
        const val secondaryPlaceholder = "null"

        /**
         * The table and column names the lyrics query mapping uses, shared by LyricsDB and the
         * OthersDB schema.
         */
        const val queryTable = "queries"
        const val queryColumn = "query"

        /**
         * Returns the same value as placeholder.
         */
        fun noCoverValue() = placeholder
    }
}
