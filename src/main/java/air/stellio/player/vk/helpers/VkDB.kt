/*
 * Keeps VK tracks in four tables that share one column layout (cached files, the playing queue,
 * the filter list and per-list snapshots), plus tables for page responses, playlists stored as
 * JSON and the list each cached file came from. Every query goes through the db property of the
 * one lazily created instance. Track rows are written by audioValues with a position equal to
 * their index and read back ordered by position through queryAudios, readAudios and
 * VkAudio.fromCursor. Whole-list replacements run their delete and inserts in one transaction, so
 * a failure part way leaves the old rows in place.
 */
package air.stellio.player.vk.helpers

import air.stellio.player.App
import air.stellio.player.backup.db.DatabaseClient
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.api.model.VkAudio
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The VK plugin's own database: cached track files (cached_vk_2), the playing queue, the filtered
 * list, the last loaded track lists and playlists (shown when offline) and the responses of page
 * requests. Every track table has the column order VkAudio.fromCursor reads.
 */
class VkDB private constructor() : SQLiteOpenHelper(App.instance, DATABASE_NAME, null, DATABASE_VERSION), DatabaseClient {

    /**
     * Each read calls writableDatabase. SQLiteOpenHelper keeps the opened database, so every read
     * after the first gets the same connection, and the first open runs onCreate when the file is
     * new.
     */
    val db: SQLiteDatabase
        get() = writableDatabase

    /**
     * Runs only when the database file is first created. The four track tables get the same
     * AUDIO_COLUMNS, so fromCursor's column indexes fit every one of them.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (table in arrayOf(TABLE_CACHED, TABLE_CURRENT, TABLE_FILTER, TABLE_POSITIONS)) {
            db.execSQL("CREATE TABLE $table ($AUDIO_COLUMNS)")
        }
        db.execSQL("CREATE TABLE $TABLE_CACHE (request TEXT PRIMARY KEY, data TEXT)")
        db.execSQL("CREATE TABLE $TABLE_PLAYLISTS (owner_id INTEGER, playlist_id INTEGER, list_owner INTEGER, position INTEGER, data TEXT)")
        db.execSQL("CREATE TABLE $TABLE_TAB_INFO (owner_id INTEGER, audio_id INTEGER, label TEXT, item_id INTEGER, PRIMARY KEY (owner_id, audio_id))")
    }

    /**
     * Empty: version 1 is the only schema this helper opens, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // DatabaseClient, for the backup of this database (getDatabaseName and onUpgrade are SQLiteOpenHelper's)
    override fun openDatabase(): SQLiteDatabase = writableDatabase

    /**
     * The same version the helper opens with, reported to the backup.
     */
    override fun databaseVersion(): Int = DATABASE_VERSION

    override fun isAvailable(): Boolean = true

    // Page request responses, keyed by the built request
    fun getCache(request: String): String? =
        db.query(TABLE_CACHE, arrayOf("data"), "request = ?", arrayOf(request), null, null, null).use {
            // Null when no response was stored under exactly this request string.
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * CONFLICT_REPLACE on the request primary key overwrites an older response for the same
     * request instead of failing.
     */
    fun putCache(request: String, data: String) {
        db.insertWithOnConflict(TABLE_CACHE, null, ContentValues().apply {
            put("request", request)
            put("data", data)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Column names follow AUDIO_COLUMNS: artist goes into artist_title and trackNumber into
     * bitrate. _data, item_id, label and the cover flags are left for callers to add.
     */
    private fun audioValues(audio: VkAudio, position: Int): ContentValues = ContentValues().apply {
        put("hash", audio.hash)
        put("artist_title", audio.artist)
        put("audio_id", audio.audioId)
        put("duration", audio.duration)
        put("image_url", audio.imageUrl)
        put("lyrics_id", audio.lyricsId)
        put("owner_id", audio.ownerId)
        put("title", audio.title)
        put("bitrate", audio.trackNumber)
        put("available", audio.availableToPlay)
        put("album", audio.album)
        put("position", position)
    }

    /**
     * use closes the cursor even if fromCursor throws. count presizes the list, and moveToNext
     * starts before the first row, so every row is read once.
     */
    private fun readAudios(cursor: Cursor): ArrayList<VkAudio> = cursor.use {
        val list = ArrayList<VkAudio>(it.count)
        while (it.moveToNext()) list.add(VkAudio.fromCursor(it))
        list
    }

    /**
     * Rows come back sorted by position, that is, in the order they were saved. limit is an SQL
     * LIMIT string, and null means no limit.
     */
    private fun queryAudios(table: String, selection: String?, args: Array<String>?, limit: String? = null) =
        readAudios(db.query(table, null, selection, args, null, null, "position", limit))

    /**
     * If any insert throws, endTransaction runs without setTransactionSuccessful and the delete is
     * rolled back. New positions restart at 0, and extra, when given, adds the same columns (such
     * as item_id and label) to every row.
     */
    private fun replaceAudios(table: String, audios: List<VkAudio>, where: String? = null, whereArgs: Array<String>? = null,
                              extra: ContentValues? = null) {
        db.beginTransaction()
        try {
            db.delete(table, where, whereArgs)
            audios.forEachIndexed { i, audio ->
                db.insert(table, null, audioValues(audio, i).apply { if (extra != null) putAll(extra) })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Arguments in the order owner_id, audio_id, matching each "owner_id = ? AND audio_id = ?"
     * selection.
     */
    private fun idArgs(audio: VkAudio) = arrayOf(audio.ownerId.toString(), audio.audioId.toString())

    // Cached files
    fun insertCached(audio: VkAudio, itemId: Int, label: String?, path: String) {
        // Deleting first keeps one row per track. The new row goes to the end with position equal
        // to the row count after the delete; for example, with 3 other cached tracks it gets
        // position 3.
        db.delete(TABLE_CACHED, "owner_id = ? AND audio_id = ?", idArgs(audio))
        val position = count(TABLE_CACHED)
        db.insert(TABLE_CACHED, null, audioValues(audio, position).apply {
            put("_data", path)
            put("item_id", itemId)
            put("label", label)
        })
    }

    /**
     * Only checks that a row exists, not that its file is still on disk.
     */
    fun isCached(audio: VkAudio): Boolean = getCoverPath(audio) != null

    /**
     * The path of the track's cached file, or null when it isn't cached.
     */
    fun getCoverPath(audio: VkAudio): String? =
        db.query(TABLE_CACHED, arrayOf("_data"), "owner_id = ? AND audio_id = ?", idArgs(audio), null, null, null).use {
            // When several rows match, the path of the first one.
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * Whether the track is cached; with checkUrl its file must exist too, a prefix must begin the
     * path and dir, when given, is the list the track was cached from.
     */
    fun getCached(audio: VkAudio, checkUrl: Boolean, prefix: String?, dir: Int?): Boolean {
        // dir narrows the match to the list the track was cached from (item_id).
        var selection = "owner_id = ? AND audio_id = ?"
        val args = idArgs(audio).toMutableList()
        if (dir != null) {
            selection += " AND item_id = ?"
            args.add(dir.toString())
        }
        val path = db.query(TABLE_CACHED, arrayOf("_data"), selection, args.toTypedArray(), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: return false
        // For example, with prefix "/sdcard/vk" a path under "/storage/x" gives false even though
        // a row exists.
        if (prefix != null && !path.startsWith(prefix)) return false
        return !checkUrl || File(path).exists()
    }

    /**
     * The parameter order is audioId then ownerId, while the query arguments are ownerId first.
     * The cached table is searched before the queue.
     */
    fun getAudio(audioId: Long, ownerId: Long): VkAudio? =
        queryAudios(TABLE_CACHED, "owner_id = ? AND audio_id = ?", arrayOf(ownerId.toString(), audioId.toString())).firstOrNull()
            ?: queryAudios(TABLE_CURRENT, "owner_id = ? AND audio_id = ?", arrayOf(ownerId.toString(), audioId.toString())).firstOrNull()

    /**
     * The cached rows that share this track's file.
     */
    fun getAudiosByPath(audio: VkAudio): MutableList<VkAudio> {
        // An uncached track gives an empty list; otherwise the result includes the track's own
        // row.
        val path = getCoverPath(audio) ?: return ArrayList()
        return queryAudios(TABLE_CACHED, "_data = ?", arrayOf(path))
    }

    fun hasCachedAudios(): Boolean = count(TABLE_CACHED) > 0

    /**
     * Cached tracks whose title, artist or album hold filter; all of them for a null or empty filter.
     */
    fun searchCachedAudios(filter: String?): List<VkAudio> =
        if (filter.isNullOrEmpty()) queryAudios(TABLE_CACHED, null, null)
        else queryAudios(TABLE_CACHED, SEARCH_SELECTION, searchArgs(filter))

    /**
     * Int.MAX_VALUE means no LIMIT; any other value, such as 20, becomes "LIMIT 20".
     */
    fun searchAudios(query: String, limit: Int): MutableList<VkAudio> =
        queryAudios(TABLE_CACHED, SEARCH_SELECTION, searchArgs(query), if (limit == Int.MAX_VALUE) null else limit.toString())

    /**
     * Surrounds the query with % for a substring LIKE match and passes it to all three
     * placeholders of SEARCH_SELECTION. A % or _ inside the query still acts as a wildcard.
     */
    private fun searchArgs(query: String): Array<String> = "%$query%".let { arrayOf(it, it, it) }

    /**
     * Cached tracks that came from one of the given lists (item ids), and from the list label when
     * one is given.
     */
    fun getAudiosByType(label: String?, vararg types: Int): List<VkAudio> {
        // One placeholder per type; for example, types 0 and 8 give "item_id IN (?,?)" with args
        // "0", "8".
        var selection = "item_id IN (" + types.joinToString(",") { "?" } + ")"
        val args = types.map { it.toString() }.toMutableList()
        if (label != null) {
            selection += " AND label = ?"
            args.add(label)
        }
        return queryAudios(TABLE_CACHED, selection, args.toTypedArray())
    }

    /**
     * Removes every cached row with this path. The tab_info record goes only when ownerId is
     * given.
     */
    fun deleteCachedFile(path: String, ownerId: Long?, audioId: Long) {
        db.delete(TABLE_CACHED, "_data = ?", arrayOf(path))
        if (ownerId != null) {
            db.delete(TABLE_TAB_INFO, "owner_id = ? AND audio_id = ?", arrayOf(ownerId.toString(), audioId.toString()))
        }
    }

    /**
     * Drops the record of a cached file; true when one was there.
     */
    fun deleteCachedAudio(path: String, ownerId: Long, audioId: Long): Boolean =
        db.delete(TABLE_CACHED, "_data = ? OR (owner_id = ? AND audio_id = ?)",
            arrayOf(path, ownerId.toString(), audioId.toString())) > 0

    /**
     * Writes the track's tags to every row that holds it.
     */
    fun updateAudio(audio: VkAudio) {
        // Only tag columns change; ids, paths and positions stay as they are.
        val values = ContentValues().apply {
            put("title", audio.title)
            put("artist_title", audio.artist)
            put("album", audio.album)
            put("lyrics_id", audio.lyricsId)
        }
        // All four track tables, so the queue, the filter list and the snapshots show the new tags
        // too.
        for (table in arrayOf(TABLE_CACHED, TABLE_CURRENT, TABLE_FILTER, TABLE_POSITIONS)) {
            db.update(table, values, "owner_id = ? AND audio_id = ?", idArgs(audio))
        }
    }

    /**
     * Swaps the order of two cached tracks.
     */
    fun swapOrder(first: VkAudio, second: VkAudio) {
        // Both positions are read before either update, so the second update doesn't pick up the
        // value the first one wrote.
        val firstPosition = positionOf(first)
        val secondPosition = positionOf(second)
        db.update(TABLE_CACHED, ContentValues().apply { put("position", secondPosition) }, "owner_id = ? AND audio_id = ?", idArgs(first))
        db.update(TABLE_CACHED, ContentValues().apply { put("position", firstPosition) }, "owner_id = ? AND audio_id = ?", idArgs(second))
    }

    private fun positionOf(audio: VkAudio): Int =
        db.query(TABLE_CACHED, arrayOf("position"), "owner_id = ? AND audio_id = ?", idArgs(audio), null, null, null).use {
            // A track with no cached row counts as position 0.
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    // Cover tags of cached files: read flags NULL means still to read, write flag 1 means to write
    val notReadCoverAudios: ArrayList<VkAudio>
        get() = queryAudios(TABLE_CACHED, "is_read_cover IS NULL", null)

    /**
     * A fresh query runs on every read of the property.
     */
    val writeCoverAudios: ArrayList<VkAudio>
        get() = queryAudios(TABLE_CACHED, "is_write_cover = 1", null)

    fun resetReadCover() {
        // After this every cached row is unread again, so notReadCoverAudios returns all of them.
        db.execSQL("UPDATE $TABLE_CACHED SET is_read_cover = NULL")
    }

    // The playing queue
    val currentAudios: ArrayList<VkAudio>
        get() = queryAudios(TABLE_CURRENT, null, null)

    /**
     * With clear, the queue is replaced from position 0 in one transaction. Otherwise rows are
     * appended after the current count; for example, a queue of 10 plus 3 tracks gets positions
     * 10, 11 and 12. These appends run outside any transaction.
     */
    fun setCurrent(audios: List<VkAudio>, clear: Boolean) {
        if (clear) {
            replaceAudios(TABLE_CURRENT, audios)
        } else {
            val start = count(TABLE_CURRENT)
            audios.forEachIndexed { i, audio -> db.insert(TABLE_CURRENT, null, audioValues(audio, start + i)) }
        }
    }

    fun clearCurrentVkTable() {
        db.delete(TABLE_CURRENT, null, null)
    }

    // The list shown by the filter in search
    val filterAudios: List<VkAudio>
        get() = queryAudios(TABLE_FILTER, null, null)

    /**
     * The whole filter list is replaced inside one transaction.
     */
    fun replaceFilterAudios(audios: List<VkAudio>) {
        replaceAudios(TABLE_FILTER, audios)
    }

    // The last loaded tracks of each list, served when the network fails
    fun savePositions(audios: List<VkAudio>, itemId: Int, label: String?) {
        // A null label is stored as "", so the same "label = ?" selection finds it later; SQL NULL
        // never matches =. extra sets item_id and label on each row.
        replaceAudios(TABLE_POSITIONS, audios, "item_id = ? AND label = ?", arrayOf(itemId.toString(), label ?: ""),
            ContentValues().apply {
                put("item_id", itemId)
                put("label", label ?: "")
            })
    }

    /**
     * Applies the same null-to-"" mapping that savePositions uses for the label.
     */
    fun getPositionAudios(itemId: Int, label: String?): List<VkAudio> =
        queryAudios(TABLE_POSITIONS, "item_id = ? AND label = ?", arrayOf(itemId.toString(), label ?: ""))

    fun clearPositions() {
        db.delete(TABLE_POSITIONS, null, null)
    }

    // Playlists: one row per playlist, as the JSON that PlaylistVk.parse reads
    fun savePlaylist(playlist: PlaylistVk) {
        // Rows whose list_owner is NULL hold single saved playlists, apart from per-owner lists.
        // The delete keeps one row per playlist.
        db.delete(TABLE_PLAYLISTS, "owner_id = ? AND playlist_id = ? AND list_owner IS NULL",
            arrayOf(playlist.ownerId.toString(), playlist.id.toString()))
        db.insert(TABLE_PLAYLISTS, null, playlistValues(playlist, null, 0))
    }

    /**
     * Parses the stored JSON back into a playlist, or gives null when no row exists.
     */
    fun getPlaylist(id: Long, ownerId: Long): PlaylistVk? =
        db.query(TABLE_PLAYLISTS, arrayOf("data"), "owner_id = ? AND playlist_id = ? AND list_owner IS NULL",
            arrayOf(ownerId.toString(), id.toString()), null, null, null).use {
            if (it.moveToFirst()) PlaylistVk.parse(JSONObject(it.getString(0))) else null
        }

    /**
     * Replaces one owner's saved list in a transaction; position is the index in playlists.
     */
    fun savePlaylists(listOwner: Long, playlists: List<PlaylistVk>) {
        db.beginTransaction()
        try {
            db.delete(TABLE_PLAYLISTS, "list_owner = ?", arrayOf(listOwner.toString()))
            playlists.forEachIndexed { i, playlist -> db.insert(TABLE_PLAYLISTS, null, playlistValues(playlist, listOwner, i)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The playlists last saved for this owner, or null when none were.
     */
    fun getPlaylistsByOwner(listOwner: Long): List<PlaylistVk>? =
        db.query(TABLE_PLAYLISTS, arrayOf("data"), "list_owner = ?", arrayOf(listOwner.toString()), null, null, "position").use {
            // use is inline, so this return leaves getPlaylistsByOwner itself, and the cursor is
            // still closed. An owner saved with an empty list also gives null, because no rows
            // were stored.
            if (it.count == 0) return null
            val list = ArrayList<PlaylistVk>(it.count)
            while (it.moveToNext()) list.add(PlaylistVk.parse(JSONObject(it.getString(0))))
            list
        }

    /**
     * A null listOwner is stored as SQL NULL, which marks a single saved playlist.
     */
    private fun playlistValues(playlist: PlaylistVk, listOwner: Long?, position: Int) = ContentValues().apply {
        put("owner_id", playlist.ownerId)
        put("playlist_id", playlist.id)
        put("list_owner", listOwner)
        put("position", position)
        put("data", playlistJson(playlist).toString())
    }

    /**
     * Null strings become "", while listens and count are written only when present.
     */
    private fun playlistJson(p: PlaylistVk): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("owner_id", p.ownerId)
        put("user_id", p.userId)
        put("access_hash", p.accessKey ?: "")
        put("title", p.title)
        put("subtitle", p.subtitle)
        put("author_name", p.artistName)
        put("info", p.extraInfo ?: "")
        put("description", p.description ?: "")
        put("cover", p.cover ?: "")
        put("photos", JSONArray(p.photos))
        put("covers", JSONArray(p.covers))
        if (p.listenCount != null) put("listens", p.listenCount)
        if (p.tracksCount != null) put("count", p.tracksCount)
        put("is_followed", p.isFollowed)
        put("is_added", p.isAdded)
        val audios = p.audios
        if (audios != null) put("list", JSONArray(audios.map { audioJson(it) }))
    }

    // The array layout that VkAudio.parseAudioArray reads
    private fun audioJson(a: VkAudio): JSONArray = JSONArray().apply {
        // Positional slots: 0 audioId, 1 ownerId, 2 url, 3 title, 4 artist, 5 duration, 9
        // lyricsId, 12 block marker, 13 hash, 14 image. Empty strings fill the other slots so the
        // indexes line up.
        put(a.audioId); put(a.ownerId); put(a.oldUrl ?: ""); put(a.title); put(a.artist ?: ""); put(a.duration)
        put(""); put(""); put(""); put(a.lyricsId); put(""); put("")
        // An availableToPlay of 0 is written as "claim_blocked"; any other value gives "".
        put(if (a.availableToPlay == 0) "claim_blocked" else ""); put(a.hash ?: ""); put(a.imageUrl ?: "")
    }

    /**
     * Returns the same manager each time.
     */
    fun getTabInfoFileManager() = tabInfoFileManager

    /**
     * An inner class, so its queries use this helper's db.
     */
    private val tabInfoFileManager = TabInfoFileManager()

    /**
     * Remembers which list (item id and label) each cached file was saved from, so the cache can be
     * put back in its lists after an import.
     */
    inner class TabInfoFileManager {
        // Replaces on the (owner_id, audio_id) primary key, so each track keeps only its latest
        // list.
        fun saveFileInfo(ownerId: Long, audioId: Long, label: String, itemId: Int) {
            db.insertWithOnConflict(TABLE_TAB_INFO, null, ContentValues().apply {
                put("owner_id", ownerId)
                put("audio_id", audioId)
                put("label", label)
                put("item_id", itemId)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }

        /**
         * The saved item id and label of a cached file, or null.
         */
        fun getFileInfo(ownerId: Long, audioId: Long): Pair<Int, String>? =
            db.query(TABLE_TAB_INFO, arrayOf("item_id", "label"), "owner_id = ? AND audio_id = ?",
                arrayOf(ownerId.toString(), audioId.toString()), null, null, null).use {
                // Item id first, then label, in the order of the columns asked for.
                if (it.moveToFirst()) Pair(it.getInt(0), it.getString(1)) else null
            }
    }

    /**
     * queryNumEntries returns a Long, narrowed here to Int.
     */
    private fun count(table: String): Int = DatabaseUtils.queryNumEntries(db, table).toInt()

    companion object {
        // The file name that backups and restores refer to.
        const val DATABASE_NAME = "vk.db"
        // Passed to SQLiteOpenHelper and reported to the backup by databaseVersion.
        private const val DATABASE_VERSION = 1

        // Public, unlike the other table names.
        const val TABLE_CACHED = "cached_vk_2"
        private const val TABLE_CURRENT = "current_vk"
        private const val TABLE_FILTER = "filter_vk"
        private const val TABLE_POSITIONS = "positions_vk"
        private const val TABLE_CACHE = "requests_cache"
        private const val TABLE_PLAYLISTS = "playlists_vk"
        private const val TABLE_TAB_INFO = "tab_info"

        // Indexes 0..12 are what VkAudio.fromCursor reads
        private const val AUDIO_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT, _data TEXT, " +
                "artist_title TEXT, audio_id INTEGER, duration INTEGER, image_url TEXT, lyrics_id INTEGER, " +
                "owner_id INTEGER, title TEXT, bitrate INTEGER, available INTEGER, album TEXT, item_id INTEGER, " +
                "label TEXT, position INTEGER, is_read_cover INTEGER, is_write_cover INTEGER"

        // Three LIKE placeholders, each filled by searchArgs with the same pattern.
        private const val SEARCH_SELECTION = "title LIKE ? OR artist_title LIKE ? OR album LIKE ?"

        // lazy builds the single helper on first use, and its default mode is synchronized.
        val instance: VkDB by lazy { VkDB() }
    }
}
