/*
 * Keeps lyrics in two tables of others.db. A queries row maps a key to a lyrics_id, and lyrics
 * rows hold the texts. insertLyrics and insertLyricsList each write both tables in one
 * transaction, so a failure in the middle leaves neither write behind. Readers first call
 * getLyricsId and then read by id, or read the search results by the query row's _id.
 */
package air.stellio.player.Helpers

import air.stellio.player.Datas.json.LyricsData
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Lyrics kept in others.db. The queries table maps a key (a track identifier or a search query)
 * to a lyrics id: a positive id is one saved text, -1 marks a stored list of search results (rows
 * of lyrics with that query's id), -2 marks a track whose lyrics live in its file.
 */
class LyricsDB(private val helper: OthersDB) {

    val database: SQLiteDatabase
        get() = helper.writableDatabase

    /**
     * Returns null when the key has no row, and otherwise the stored id, markers -1 and -2
     * included.
     */
    fun getLyricsId(identifier: String): Long? =
            database.query(Constants.queryTable, arrayOf("lyrics_id"), "${Constants.queryColumn} = ?",
                    arrayOf(identifier), null, null, null).use {
                if (it.moveToFirst()) it.getLong(0) else null
            }

    /**
     * A missing key counts as 0, so this is true only for a positive id. For example, -1 (search
     * results) gives false.
     */
    fun isLyricsSaved(identifier: String): Boolean = (getLyricsId(identifier) ?: 0) > 0

    /**
     * True for any mapping row, including the -1 and -2 markers.
     */
    fun containsQuery(query: String): Boolean = getLyricsId(query) != null

    fun hasLyrics(identifier: String): Boolean =
            database.query("lyrics", arrayOf("_id"), "identifier = ?", arrayOf(identifier),
                    null, null, null, "1").use { it.moveToFirst() }

    fun getLyrics(id: Long): LyricsData? =
            database.query("lyrics", null, "_id = ?", arrayOf(id.toString()), null, null, null).use {
                if (it.moveToFirst()) readLyrics(it) else null
            }

    /**
     * Ordered by _id, so results come back in the order insertLyricsList saved them. An unknown id
     * gives an empty list.
     */
    fun getQueryLyrics(queryId: Long): List<LyricsData> =
            database.query("lyrics", null, "query_id = ?", arrayOf(queryId.toString()), null, null, "_id").use {
                ArrayList<LyricsData>(it.count).apply {
                    while (it.moveToNext()) add(readLyrics(it))
                }
            }

    /**
     * The query column replaces on conflict, so mapping a key again drops its old row and returns
     * the new row's _id.
     */
    fun insertQuery(lyricsId: Long, query: String): Long =
            database.insert(Constants.queryTable, null, ContentValues().apply {
                put(Constants.queryColumn, query)
                put("lyrics_id", lyricsId)
            })

    fun deleteQuery(query: String) {
        database.delete(Constants.queryTable, "${Constants.queryColumn} = ?", arrayOf(query))
    }

    /**
     * Search results are stored with the query as their identifier, so this also deletes a query's
     * result rows.
     */
    fun deleteLyrics(identifier: String) {
        database.delete("lyrics", "identifier = ?", arrayOf(identifier))
    }

    /**
     * Saves one text for the identifier and points its query row at it.
     */
    fun insertLyrics(lyricsData: LyricsData, identifier: String) {
        val db = database
        db.beginTransaction()
        try {
            // A single text gets a NULL query_id. Its row id becomes the positive lyrics_id of the
            // key's mapping.
            val id = db.insert("lyrics", null, toValues(lyricsData, identifier, null))
            insertQuery(id, identifier)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun updateLyrics(identifier: String, lyrics: String) {
        // Changes every lyrics row that has this identifier.
        database.update("lyrics", ContentValues().apply { put("lyrics", lyrics) }, "identifier = ?", arrayOf(identifier))
    }

    /**
     * Saves the search results for a query, in order.
     */
    fun insertLyricsList(lyrics: List<LyricsData>, query: String) {
        val db = database
        db.beginTransaction()
        try {
            // The mapping row is written first, so its _id can tag each result row. Its lyrics_id
            // of -1 marks it as a list.
            val queryId = insertQuery(-1, query)
            lyrics.forEach { db.insert("lyrics", null, toValues(it, query, queryId)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun toValues(lyricsData: LyricsData, identifier: String, queryId: Long?) = ContentValues().apply {
        put("identifier", identifier)
        put("lyrics", lyricsData.lyrics)
        put("artist", lyricsData.artist)
        put("title", lyricsData.title)
        put("query_id", queryId)
    }

    /**
     * A missing artist or title reads as an empty string, while a missing lyrics text stays null.
     */
    private fun readLyrics(c: Cursor) = LyricsData(
            c.getString(c.getColumnIndexOrThrow("lyrics")),
            c.getString(c.getColumnIndexOrThrow("artist")) ?: "",
            c.getString(c.getColumnIndexOrThrow("title")) ?: "",
            c.getLong(c.getColumnIndexOrThrow("_id")))
}

/**
 * Kotlin's lazy is synchronized by default, so one LyricsDB is built on the first lyricsDb() call
 * and shared afterwards.
 */
private val lyricsDatabase: LyricsDB by lazy { LyricsDB(component) }

fun lyricsDb(): LyricsDB = lyricsDatabase
