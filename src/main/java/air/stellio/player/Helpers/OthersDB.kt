/*
 * Defines the others.db schema: covers, presets, the queries mapping and lyrics. Constants
 * subclasses it and LyricsDB wraps it. As a DatabaseClient it hands the backup its writable
 * database and version.
 */
package air.stellio.player.Helpers

import air.stellio.player.backup.db.DatabaseClient
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's second database (the first is playlist.db): found covers, equalizer presets and saved
 * lyrics. The backup agent copies its file, and the in-app backup reads it as a DatabaseClient.
 */
open class OthersDB(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION), DatabaseClient {

    override fun openDatabase(): SQLiteDatabase = writableDatabase

    override fun databaseVersion(): Int = DATABASE_VERSION

    /**
     * Always reports the database as available.
     */
    override fun isAvailable(): Boolean = true


    /**
     * Every statement uses IF NOT EXISTS, so running this again leaves existing tables and their
     * rows untouched.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS covers(" +
                "identifier TEXT PRIMARY KEY ON CONFLICT REPLACE," +
                "path TEXT NOT NULL," +
                "url TEXT," +
                "from_gallery INTEGER," +
                "hash TEXT," +
                "preview_path TEXT," +
                "playlist_path TEXT)")
        // joinToString expands to band0 INTEGER, through band12 INTEGER, each with a trailing
        // comma, followed by btn13.
        db.execSQL("CREATE TABLE IF NOT EXISTS presets(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," +
                (0..12).joinToString("") { "band$it INTEGER," } +
                "btn13 INTEGER, btn14 INTEGER, band15 INTEGER," +
                "band16 REAL, band17 REAL, band18 REAL, band19 REAL," +
                "band20 INTEGER, band21 INTEGER," +
                "band22 REAL, band23 REAL, band24 REAL," +
                "btn25 INTEGER, btnPro INTEGER)")
        db.execSQL("CREATE TABLE IF NOT EXISTS ${Constants.queryTable}(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "${Constants.queryColumn} TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," +
                "lyrics_id INTEGER)")
        // query_id is NULL for a single saved text, and otherwise holds the _id of the queries row
        // the result belongs to.
        db.execSQL("CREATE TABLE IF NOT EXISTS lyrics(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "identifier TEXT NOT NULL," +
                "lyrics TEXT NOT NULL," +
                "artist TEXT," +
                "title TEXT," +
                "query_id INTEGER)")
    }

    /**
     * Only creates tables that are missing. Columns of existing tables are never altered here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    companion object {
        const val DATABASE_NAME = "others.db"
        /**
         * Raising this runs onUpgrade, and databaseVersion() reports the same value to the backup.
         */
        const val DATABASE_VERSION = 1
    }
}
