/*
 * Keeps the player's local library in one SQLite file: a scanned track table (alltracks), a folder
 * tree (tablefolders), a playlist index (playlists) and one table per playlist named playlist<id>.
 * Id 0 holds recent tracks and id -1 holds the all-tracks list. Scans fill alltracks through
 * insertTrack, then allFolders derives every folder and its ancestors, writes them with
 * insertFolders and shortens single-child chains. Playlist edits go through the playlist<id>
 * tables and call App.onBackupDataChanged. MediaStore playlists can be imported into the same
 * tables inside one transaction.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.local.LocalAlbum
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudioCue
import air.stellio.player.Fragments.local.LocalFolder
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Tasks.bindNullableString
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.StorageUtils
import air.stellio.player.Utils.addColumnIfNotExists
import air.stellio.player.backup.db.DatabaseClient
import air.stellio.player.menu.LocalSection
import air.stellio.player.vk.helpers.AudioLengthHelper

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.provider.MediaStore

import java.io.File

/**
 * Version 20 here must match databaseVersion() below, since both report the schema version.
 * onCreate and onUpgrade run the first time writableDatabase is read, which is inside init.
 */
class PlaylistDB(context: Context) : SQLiteOpenHelper(context, "playlist.db", null, 20), DatabaseClient {

    /**
     * Opened lazily, but the init block reads it at once, so the database is opened, created or
     * upgraded while the object is constructed.
     */
    val db: SQLiteDatabase by lazy { this.writableDatabase }
    /**
     * Declared before init, so it is already filled when init opens the database.
     */
    private val storagePaths: HashSet<String> = StorageUtils.getStoragePaths()

    init {
        db.enableWriteAheadLogging()
    }

    /**
     * Last path segment of each storage root except emulated ones; for example "/storage/XYZ"
     * gives "XYZ". replaceSdcardPrefix numbers these in list order.
     */
    val sdcardNames: List<String> by lazy {
        storagePaths
                .filterNot { it.contains("emulated") }
                .map { it.substring(it.lastIndexOf(File.separatorChar) + 1) }
    }

    override fun openDatabase(): SQLiteDatabase = db

    override fun databaseVersion(): Int = 20

    override fun isAvailable(): Boolean = true

    /**
     * Creates the track and folder tables, the playlist index with its default rows, and the empty
     * playlist-1 table for the all-tracks list.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createAllTracksTable(db)
        createFoldersTable(db)
        createDefaultTables(db)
        createPlaylistTable(-1, db)
    }

    /**
     * Steps run in sequence, so a jump across several versions applies each matching step.
     * Rebuilding alltracks for 13–15 already yields cue_file_path, so the 16 ALTER sits in the
     * else branch; adding the column twice would fail.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (UpgradeHelper.needsUpgrade(oldVersion, newVersion, 13)
                || UpgradeHelper.needsUpgrade(oldVersion, newVersion, 14)
                || UpgradeHelper.needsUpgrade(oldVersion, newVersion, 15)) {
            recreateAllTracksTable(db)
        } else if (UpgradeHelper.needsUpgrade(oldVersion, newVersion, 16)) {
            db.execSQL("ALTER TABLE alltracks ADD COLUMN cue_file_path TEXT;")
        }
        // playlist0 is not a row in playlists, so it is altered separately. playlist-1 is skipped
        // because step 19 creates it with track already present.
        if (UpgradeHelper.needsUpgrade(oldVersion, newVersion, 16)) {
            queryPlaylistItems(db, null).forEach {
                val playlistName = "'playlist${it.albumId}'"
                db.execSQL("ALTER TABLE $playlistName ADD COLUMN track INTEGER;")
            }
            val playlistName = "'playlist0'"
            db.execSQL("ALTER TABLE $playlistName ADD COLUMN track INTEGER;")
        } else if (UpgradeHelper.needsUpgrade(oldVersion, newVersion, 18)) {
            queryPlaylistItems(db, null).forEach {
                val playlistName = "'playlist${it.albumId}'"
                db.addColumnIfNotExists(playlistName, "track", "INTEGER")
            }
            val playlistName = "'playlist0'"
            db.addColumnIfNotExists(playlistName, "track", "INTEGER")
        }
        if (UpgradeHelper.needsUpgrade(oldVersion, newVersion, 19)) {
            createPlaylistTable(-1, db)
        }
        // CREATE TABLE IF NOT EXISTS, so an existing alltracks is left as is.
        if (UpgradeHelper.needsUpgrade(oldVersion, newVersion, 20)) {
            createAllTracksTable(db)
        }
    }

    /**
     * Both filters are optional. For example, canModify = true and excludedId = 5 give "can_modify
     * = ? AND _id != ?" with args ["1", "5"]. With both null the selection is empty and every row
     * is returned. Rows come newest first by added_at.
     */
    private fun queryPlaylists(database: SQLiteDatabase, canModify: Boolean?, excludedId: Long?): Cursor {
        val selection = StringBuilder()
        val selectionArgs = mutableListOf<String>()
        if (canModify != null) {
            selection.append("can_modify")
            selection.append(" = ?")
            selectionArgs.add(if (canModify) "1" else "0")
        }
        if (excludedId != null) {
            if (selection.isNotEmpty())
                selection.append(" AND ")
            selection.append("_id")
            selection.append(" != ?")
            selectionArgs.add(excludedId.toString())
        }
        return database.query("playlists", null,
                selection.toString(), selectionArgs.toTypedArray(),
                null, null, "added_at DESC")
    }

    /**
     * Maps every playlist row to a LocalAlbum whose albumId is the table suffix used by
     * getPlaylistTracks. The cursor is closed by use.
     */
    fun queryPlaylistItems(db: SQLiteDatabase = this.db, canModify: Boolean? = null, excludedId: Long? = null): ArrayList<LocalAlbum> {
        val cursor = queryPlaylists(db, canModify, excludedId)
        return cursor.use {
            ArrayList<LocalAlbum>(cursor.count).apply {
                if (cursor.moveToFirst()) {
                    do {
                        LocalAlbum.fromCursor(cursor).also { add(it) }
                    } while (cursor.moveToNext())
                }
            }
        }
    }

    val playlistItems: ArrayList<LocalAlbum>
        get() = queryPlaylistItems(db, null)

    val recentTracks: ArrayList<LocalAudio>
        get() = getPlaylistTracks(0)

    /**
     * Reads playlist<id> with the sort order saved for that playlist. When the preference
     * sortPlaylist<id>_check is set, the cursor is walked from last to first, so the list comes
     * out reversed. Rows for which LocalAudio.fromCursor returns null are skipped.
     */
    fun getPlaylistTracks(playlistId: Long): ArrayList<LocalAudio> {
        val sortOrder = LocalDataItem.getSortOrderForTracks(App.pref, LocalSection.playlistInner, playlistId.toString())
        val cursor = db.query("'playlist$playlistId'", allColumns, null, null,
                null, null, sortOrder)
        val list = ArrayList<LocalAudio>(cursor.count)
        val isSorted3 = App.pref.getBoolean("sortPlaylist${playlistId}_check", false)
        cursor.use {
            if (isSorted3) {
                if (cursor.moveToLast()) {
                    do {
                        val localAudio = LocalAudio.fromCursor(cursor)
                        if (localAudio != null)
                            list.add(localAudio)
                    } while (cursor.moveToPrevious())
                }
            } else if (cursor.moveToFirst()) {
                do {
                    val localAudio = LocalAudio.fromCursor(cursor)
                    if (localAudio != null)
                        list.add(localAudio)
                } while (cursor.moveToNext())
            }
        }
        return list
    }

    /**
     * Reads the playlist-1 table, not alltracks; loadAllTracks reads alltracks itself.
     */
    val allTracks: ArrayList<LocalAudio>
        get() = getPlaylistTracks(-1)

    /**
     * Limit "1" fetches at most one row; moveToFirst is true only if a row exists.
     */
    fun hasTracks(): Boolean =
            db.query("alltracks", arrayOf("_data"), null, null, null, null, null, "1")
                    .use {
                        it.moveToFirst()
                    }

    val isAllTracksEmpty: Boolean
        get() = db.rawQuery("select count(_id) from alltracks", null).use {
            it.moveToFirst()
            it.getInt(0) == 0
        }

    /**
     * Walks folders with no direct tracks, shallowest path first. A folder with exactly one child
     * is merged down the chain until a folder has tracks or has zero or several children. The top
     * row then takes the deepest folder's path, count and a combined name, and the rows in between
     * are deleted. Columns by index under SELECT *: 0 _id, 2 _data, 3 folder_name, 4 field_count.
     */
    fun collapseSingleChildFolders() {
        val processedFolders = hashSetOf<String>()
        val folders = playlistDB.db.rawQuery("SELECT * FROM tablefolders WHERE field_count = 0 ORDER BY LENGTH (_data) ASC", null)
        val idsToDelete = hashSetOf<Int>()
        while (folders.moveToNext()) {
            var currentFolderPath = folders.getString(2)
            var currentFolderCount = folders.getInt(4)
            var currentFolderName = folders.getString(3)
            var mulryFolders = queryFolderChildren(currentFolderPath)

            // processedFolders holds paths already absorbed into an earlier chain, so they are not
            // merged a second time.
            if (!processedFolders.contains(currentFolderPath)) {
                var mergedFolder = false
                while (mulryFolders.count == 1 && currentFolderCount == 0 && !processedFolders.contains(currentFolderPath)) {
                    processedFolders.add(currentFolderPath)
                    mulryFolders.moveToFirst()
                    currentFolderName = FileUtils.joinPath(currentFolderName, mulryFolders.getString(3))
                    currentFolderPath = mulryFolders.getString(2)
                    currentFolderCount = mulryFolders.getInt(4)
                    // Each folder stepped into is marked, the final one too, because the top row
                    // replaces it.
                    idsToDelete.add(mulryFolders.getInt(0))
                    mulryFolders.close()
                    mulryFolders = queryFolderChildren(currentFolderPath)
                    mergedFolder = true
                }
                processedFolders.add(currentFolderPath)
                if (mergedFolder) {
                    // Middle segments become ".. ": a merged name "Music/Rock/Live" has firstChar
                    // 6 and lastChar 10, giving "Music/.. /Live". With only two segments,
                    // firstChar - 1 equals lastChar and the name is kept.
                    val firstChar = currentFolderName.indexOf(File.separatorChar) + 1
                    val lastChar = currentFolderName.lastIndexOf(File.separatorChar)
                    if (firstChar - 1 != lastChar)
                        currentFolderName = currentFolderName.replaceRange(firstChar, lastChar, ".. ")
                    // The row is found by its original path from the outer cursor, since
                    // currentFolderPath now holds the deepest path.
                    updateFolder(folders.getString(2), currentFolderPath, replaceSdcardPrefix(currentFolderName), currentFolderCount)
                    idsToDelete.forEach { deleteFolder(it) }
                    idsToDelete.clear()
                }
            }
            mulryFolders.close()
        }
        folders.close()
    }

    /**
     * Resets the flag that tracksWithoutCover filters on, so every track is listed there again.
     */
    fun clearCoverFlags() {
        db.execSQL("UPDATE alltracks SET is_read_cover = NULL")
    }

    /**
     * The caller's array is rewritten in place to "%path%" patterns, which are then the bind args.
     * For example ["/storage/X"] gives "(parent like ? )" with "%/storage/X%", matching the path
     * anywhere inside parent.
     */
    fun hasTracksInPaths(sdcardPaths: Array<String>): Boolean {
        val whereClause = java.lang.StringBuilder()
        whereClause.append("(")
        for (i in sdcardPaths.indices) {
            sdcardPaths[i] = "%${sdcardPaths[i]}%"
            whereClause.append("parent like ? OR ")
        }
        // Drops the trailing "OR " left by the loop.
        whereClause.apply { delete(length - 3, length) }
                .append(")")
        val cursor = db.query("alltracks", arrayOf("_data"), whereClause.toString(),
                sdcardPaths, null, null, null, "1")
        val has = cursor.moveToFirst()
        cursor.close()
        return has
    }

    /**
     * Tracks in subfolders are counted too, those of a sibling folder whose name begins alike not.
     */
    fun countTracksInFolder(folder: String): Int = db.rawQuery("SELECT COUNT(_data) FROM alltracks WHERE  _data LIKE ?", arrayOf("$folder/%")).use {
        if (it.moveToFirst())
            it.getInt(0)
        else
            0
    }

    /**
     * Prefix match on _data, shortest path first, so the folder itself wins over its subfolders.
     * With no match the root folder is returned.
     */
    fun findFolderByPath(path: String): LocalFolder? {
        return playlistDB.db.rawQuery("SELECT parent_folder , _data , folder_name , field_count FROM tablefolders WHERE _data LIKE ? ORDER BY LENGTH(_data) LIMIT 1", arrayOf("$path%")).use {
            if (it.moveToFirst()) {
                LocalFolder.fromCursor(it)
            } else {
                getRootFolder()
            }
        }
    }

    /**
     * Only tracks whose parent is exactly this folder; unlike countTracksInFolder, subfolders are
     * not counted.
     */
    fun countTracksByParent(folderPath: String): Int {
        return playlistDB.db.rawQuery("SELECT COUNT(parent) FROM alltracks WHERE parent = ?", arrayOf(folderPath)).use {
            it.moveToFirst()
            it.getInt(0)
        }
    }

    /**
     * Name comparison ignores case, so "Rock" and "rock" count as the same playlist.
     */
    fun playlistExists(playlist: String): Boolean =
            db.query("playlists", null, "playlist = ? COLLATE NOCASE", arrayOf(playlist), null, null, null).use {
                it.count > 0
            }

    /**
     * On API 21 and up, the first sdcardNames entry found in the name is replaced, every
     * occurrence of it, by sdcard<N>, with N its 1-based list position. For example, with ["XYZ",
     * "ABC"], "ABC/Music" becomes "sdcard2/Music". The return inside forEach leaves the whole
     * function at the first match.
     */
    fun replaceSdcardPrefix(oldName: String): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                var newName = oldName
                var sdCounter = 1
                sdcardNames.forEach {
                    if (newName.contains(it))
                        return newName.replace(it, "sdcard${sdCounter}")
                    sdCounter++
                }
                newName
            } else
                oldName

    /**
     * Getter with side effects: it rebuilds tablefolders from the parent column of alltracks and
     * then collapses single-child chains. It returns only the distinct direct parents, while the
     * table also receives their ancestors.
     */
    val allFolders: HashSet<String>
        get() {
            val foldersSet = HashSet<String>()
            val c = db.rawQuery("SELECT parent FROM alltracks", null)
            var folder: String
            val hippoarray: HashSet<String> = HashSet()
            while (c.moveToNext()) {
                folder = c.getString(0)
                // Ancestors are walked only the first time a parent is seen; repeated parents are
                // common, because each track repeats its folder.
                if (!foldersSet.contains(folder)) {
                    addParentFolders(folder, hippoarray)
                }
                foldersSet.add(folder)
            }
            c.close()

            insertFolders(hippoarray)
            collapseSingleChildFolders()

            return foldersSet
        }

    /**
     * Exclusive transaction around clear and insert, so readers never see the all-tracks list half
     * filled.
     */
    fun replaceAllTracks(audios: List<LocalAudio>) {
        db.beginTransaction()
        clearPlaylistTable(-1)
        insertTracks(audios, -1)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    fun replaceRecentTracks(localAudios: List<LocalAudio>) {
        db.beginTransactionNonExclusive()
        clearPlaylistTable(0)
        insertTracks(localAudios, 0)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * With clear false the tracks are appended to the existing ones.
     */
    fun replaceTracks(localAudios: List<LocalAudio>, playlistId: Long, clear: Boolean) {
        db.beginTransactionNonExclusive()
        if (clear)
            clearPlaylistTable(playlistId)
        insertTracks(localAudios, playlistId)
        db.setTransactionSuccessful()
        db.endTransaction()
        App.onBackupDataChanged(databaseName)
    }

    /**
     * One placeholder per path; for three paths the clause is "_data IN (?,?,?)" once the trailing
     * comma is dropped. Only alltracks is touched; onTracksDeleted removes the same files from the
     * playlist tables.
     */
    fun deleteTracksByPath(pathsToDelete: Array<String>) {
        val whereClause = StringBuilder("_data").apply {
            append(" IN (")
            pathsToDelete.forEach {
                append("?,")
            }
            delete(length - 1, length)
            append(")")
        }

        db.delete("alltracks", whereClause.toString(),
                pathsToDelete)
    }

    fun countModifiablePlaylists(): Int =
            queryPlaylists(db, true, null).use { it.count }

    /**
     * Only the name changes; the table stays playlist<id>, so the tracks stay attached.
     */
    fun renamePlaylist(id: Long, newName: String) {
        val cv = ContentValues().apply {
            put("playlist", newName)
        }
        val whereClause = "_id = ?"
        db.update("playlists", cv, whereClause, arrayOf(id.toString()))
        App.onBackupDataChanged(databaseName)
    }

    /**
     * The recently added playlist gets fixed id 1, cannot be modified and has added_at
     * Long.MAX_VALUE, so it always sorts first under added_at DESC. The default playlist takes the
     * next autoincrement id.
     */
    fun createDefaultTables(db: SQLiteDatabase) {
        createPlaylistsTable(db)
        createPlaylistTable(0, db)
        createPlaylist(
                ResourcesHelper.getString(R.string.recently_added),
                false,
                db,
                1L,
                Long.MAX_VALUE)
        createPlaylist("Default Playlist", true, db)
    }

    /**
     * Inserts the index row first, because its returned id names the track table.
     */
    fun createPlaylist(playlist: String, canModify: Boolean = true,
                       db: SQLiteDatabase = this.db,
                       id: Long? = null,
                       addedAt: Long = System.currentTimeMillis()): Long {
        val playlistId = insertPlaylist(playlist, canModify,
                db, id, addedAt)
        createPlaylistTable(playlistId, db)
        App.onBackupDataChanged(databaseName)
        return playlistId
    }

    fun createPlaylistsTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "playlist TEXT," +
                "can_modify INTEGER," +
                "added_at INTEGER)")
    }

    /**
     * CONFLICT_REPLACE means an explicit id that already exists overwrites that row instead of
     * failing. Returns the row id of the inserted row.
     */
    fun insertPlaylist(playlist: String, canModify: Boolean,
                       db: SQLiteDatabase = this.db,
                       id: Long? = null,
                       addedAt: Long = System.currentTimeMillis()): Long {
        val cv = ContentValues().apply {
            put("playlist", playlist)
            put("can_modify", if (canModify) 1 else 0)
            put("added_at", addedAt)
            if (id != null)
                put("_id", id)
        }
        return db.insertWithOnConflict("playlists", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * One compiled statement is reused for every track; bind indexes 1–10 follow the column array
     * order, and each row overwrites the previous bindings. No transaction is opened here; the
     * replace* callers wrap it.
     */
    private fun insertTracks(position: List<LocalAudio>, playlistId: Long) {
        val sql = MediaScanner.buildInsertQuery("'playlist$playlistId'",
                arrayOf("_data", "artist", "album", "title", "time1",
                        "time2", "bitrate", "composer",
                        "duration", "track"))
        val statement = db.compileStatement(sql)
        position.forEach {
            statement.bindString(1, it.getUrl())
            statement.bindNullableString(2, it.artistName)
            statement.bindNullableString(3, it.albumName)
            statement.bindString(4, it.title)
            // For cue entries, time1 and time2 carry the cue's start and end (LocalAudioCue's
            // playCount and rating). Other tracks get 0 in both. clearCueTracks relies on this
            // and treats any non-zero pair as a cue track.
            if (it is LocalAudioCue) {
                statement.bindLong(5, it.playCount.toLong())
                statement.bindLong(6, it.rating.toLong())
                // Column 10 is track, which getCueFilePath matches for cue entries.
                statement.bindLong(10, it.trackNumber.toLong())
            } else {
                statement.bindLong(5, 0)
                statement.bindLong(6, 0)
                statement.bindNull(10)
            }
            statement.bindLong(7, it.bitrate.toLong())
            statement.bindNullableString(8, it.composer)
            statement.bindLong(9, it.length.toLong())
            statement.executeInsert()
        }
        statement.close()
    }

    /**
     * Removes the index row, then the track table named by the same id.
     */
    fun deletePlaylist(playlistId: Long) {
        db.delete("playlists", "_id = ?", arrayOf(playlistId.toString()))
        db.execSQL("DROP TABLE IF EXISTS 'playlist$playlistId'")
        App.onBackupDataChanged(databaseName)
    }

    /**
     * After tracks were removed from alltracks, drops the rows of every playlist table (recent
     * tracks and all tracks included) whose file is no longer in the library.
     */
    fun onTracksDeleted() {
        (queryPlaylistItems(db, null).map { it.albumId } + listOf(0L, -1L)).forEach {
            db.execSQL("DELETE FROM 'playlist$it' WHERE _data NOT IN (SELECT _data FROM alltracks)")
        }
    }

    /**
     * A null where clause deletes every row but keeps the table.
     */
    fun clearPlaylistTable(id: Long) {
        db.delete("'playlist$id'", null, null)
    }

    /**
     * Deletes by the row _id of the playlist table, taken from localAudio.id.
     */
    fun deleteTrack(localAudio: LocalAudio, playlistId: Long) {
        val tableName = "_id = ? "
        db.delete("'playlist$playlistId'", tableName,
                arrayOf(localAudio.id.toString()))
        App.onBackupDataChanged(databaseName)
    }

    /**
     * Direct children only; the caller must close the returned cursor.
     */
    private fun queryFolderChildren(s: String): Cursor {
        return playlistDB.db.rawQuery("SELECT * FROM tablefolders WHERE parent_folder = ?", arrayOf(s))
    }

    /**
     * tablefolders has UNIQUE(_data) ON CONFLICT REPLACE, so moving this row onto a path another
     * row holds removes that other row during the update.
     */
    private fun updateFolder(oldPath: String, folderPath: String, folderName: String, fieldCount: Int) {
        val cv = ContentValues().apply {
            put("_data", folderPath)
            put("folder_name", folderName)
            put("field_count", fieldCount)
        }
        val whereClause = "_data = ?"
        playlistDB.db.update("tablefolders", cv, whereClause, arrayOf(oldPath))
    }

    private fun deleteFolder(id: Int) {
        playlistDB.db.execSQL("DELETE FROM tablefolders WHERE _id = $id")
    }

    /**
     * Rows from insertTrack have NULL time1 and time2; the comparisons are then NULL, not true, so
     * those rows are kept.
     */
    fun clearCueTracks() {
        val affected = db.delete("alltracks", "time2 != 0 OR time1 != 0 ", null)
        AppLogger.logDebug("clearCueTracks called, affected = $affected")
    }

    /**
     * Adds the path and each ancestor, then "/". For example "/storage/emulated/0/Music" adds that
     * path, "/storage/emulated/0", "/storage/emulated", "/storage" and "/"; the empty string left
     * after "/storage" is never added.
     */
    fun addParentFolders(folderPath: String, foldersSet: HashSet<String>) {
        var path = folderPath
        var index = path.lastIndexOf("/")
        while (index >= 0) {
            foldersSet.add(path)
            path = path.substring(0, index)
            index = path.lastIndexOf("/")
        }
        foldersSet.add("/")
    }

    /**
     * The root is the row whose parent_folder is empty; insertFolders writes "/" that way. With no
     * such row an empty placeholder folder is returned.
     */
    fun getRootFolder(): LocalFolder {
        return playlistDB.db.rawQuery("SELECT parent_folder , _data , folder_name , field_count FROM tablefolders WHERE parent_folder = ?", arrayOf("")).use {
            if (it.moveToFirst())
                LocalFolder.fromCursor(it)
            else
                LocalFolder("", "", "", 0, 0)
        }
    }

    /**
     * Sorted by name, ignoring case; isSorted2 walks the cursor backward to give descending order.
     * Rows for which fromCursor returns null are skipped.
     */
    fun getChildFolders(folder: String, isSorted2: Boolean): Array<LocalFolder> {
        return playlistDB.db.rawQuery("SELECT parent_folder,_data,folder_name,field_count FROM tablefolders WHERE parent_folder = ? ORDER BY folder_name COLLATE NOCASE ASC", arrayOf(folder)).use {
            val items = ArrayList<LocalFolder>(it.count)
            if (isSorted2) {
                if (it.moveToLast()) {
                    do {
                        val localFolder = LocalFolder.fromCursor(it, true)
                        if (localFolder != null)
                            items.add(localFolder)
                    } while (it.moveToPrevious())
                }
            } else {
                if (it.moveToFirst()) {
                    do {
                        val localFolder = LocalFolder.fromCursor(it, true)
                        if (localFolder != null)
                            items.add(localFolder)
                    } while (it.moveToNext())
                }
            }
            items.toTypedArray()
        }
    }

    /**
     * Exact path match. Falls back to default if given, otherwise to the root folder.
     */
    fun findFolder(folderPath: String, default: LocalFolder? = null): LocalFolder {
        playlistDB.db.rawQuery("SELECT parent_folder , _data , folder_name , field_count FROM tablefolders WHERE _data = ?", arrayOf(folderPath)).use {
            return if (it.moveToFirst())
                LocalFolder.fromCursor(it)
            else
                default ?: getRootFolder()
        }
    }

    val tracksWithoutCover: ArrayList<LocalAudio>
        get() {
            return db.query("alltracks", allColumns, "is_read_cover is NULL",
                    null, null, null, null)
                    .use {
                        LocalAudio.listFromCursor(it, false)
                    }
        }

    /**
     * Tracks flagged with is_write_cover = 1.
     */
    val tracksWithWriteCover: ArrayList<LocalAudio>
        get() = db.query("alltracks", allColumns, "is_write_cover == 1",
                null, null, null, null)
                .use {
                    LocalAudio.listFromCursor(it, false)
                }

    /**
     * One file can carry several cue entries, so the track number selects the entry. Returns null
     * when no row matches.
     */
    fun getCueFilePath(audioPath: String, playOrderId: Int): String? {
        db.query("alltracks", arrayOf("cue_file_path"),
                "_data = ? AND track = ?", arrayOf(audioPath, playOrderId.toString()),
                null, null, null, null).use {
            return if (it.moveToFirst()) {
                it.getString(0)
            } else {
                null
            }
        }
    }

    /**
     * date_added is stored in seconds. time1 and time2 are left NULL, which clearCueTracks relies
     * on to keep these rows.
     */
    fun insertTrack(path: String, folder: String, album: String?, artist: String?, composer: String?, title: String,
                    duration: Int, bitrate: Int, year: Int, track: Int) {

        val cv = ContentValues().apply {
            put("_data", path)
            put("parent", folder)
            put("album", album)
            put("artist", artist)
            put("composer", composer)
            put("title", title)
            put("duration", duration)
            put("bitrate", bitrate)
            put("date_added", System.currentTimeMillis() / 1000)
            put("year", year)
            put("track", track)
        }
        db.insert("alltracks", null, cv)
    }

    /**
     * For each path, parent and name are split at the last "/". For example
     * "/storage/emulated/0/Music" gives parent "/storage/emulated/0" and name "Music", with
     * field_count the number of direct tracks. INSERT OR REPLACE overwrites rows from an earlier
     * scan.
     */
    fun insertFolders(foldersSet: HashSet<String>) {
        for (folderPath in foldersSet) {
            val fieldCount = countTracksByParent(folderPath)

            var parent = folderPath.substring(0, folderPath.lastIndexOf("/"))
            var name = folderPath.substring(folderPath.lastIndexOf("/") + 1, folderPath.length)

            // "/storage" would get an empty parent; it is hung under "/" instead.
            if (name == "storage")
                parent = "/"
            // "/" splits into an empty parent and an empty name; the name is set to "/" so the row
            // survives the check below as the root.
            if (folderPath == "/")
                name = "/"

            if (folderPath.isEmpty() || name.isEmpty())
                continue

            val sql = "INSERT OR REPLACE INTO tablefolders (parent_folder, _data, folder_name, field_count) VALUES (?, ?, ?, ?)"
            db.execSQL(sql, arrayOf(parent, folderPath, replaceSdcardPrefix(name), fieldCount))
        }
    }

    /**
     * Drop and create run in one transaction, and finally ends it even when creation throws.
     */
    fun recreateAllTracksTable(db: SQLiteDatabase = this.db) {
        db.beginTransactionNonExclusive()
        try {
            db.execSQL("DROP TABLE IF EXISTS alltracks")
            createAllTracksTable(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Imports every MediaStore playlist inside one transaction. Names are matched exactly against
     * the local playlists read before the loop. With overwrite set, a playlist that already exists
     * is emptied and refilled; otherwise it is skipped. A newly created playlist is deleted again
     * when the import adds no member.
     */
    fun syncPlaylistsFromMediaStore(overwrite: Boolean) {
        val resolver = App.instance.contentResolver
        val projection = arrayOf(
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME)
        val cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, null) ?: return
        val localPlaylists = playlistItems
        db.beginTransactionNonExclusive()
        if (cursor.moveToFirst()) {
            do {
                val playListName = cursor.getString(1)
                val existingPlayList = localPlaylists.find { it.title == playListName }
                if (overwrite || existingPlayList == null) {
                    val playlistId: Long
                    if (existingPlayList != null) {
                        playlistId = existingPlayList.albumId
                        db.execSQL("DELETE FROM 'playlist${existingPlayList.albumId}'")
                    } else {
                        playlistId = insertPlaylist(playListName, true)
                        createPlaylistTable(playlistId, db)
                    }
                    val mediaStoreId = cursor.getLong(0)
                    if (!importPlaylistMembers(mediaStoreId, playlistId, resolver) && existingPlayList == null) {
                        deletePlaylist(playlistId)
                    }
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Time1 and time2 are bound to 0 and composer to null once, before the loop; bindings persist
     * across executeInsert, and only the other columns change per member. Duration arrives in
     * milliseconds and is stored in seconds, for example 240000 ms becomes 240. The bitrate is
     * estimated from seconds and file size. Returns true only if at least one member was inserted.
     */
    private fun importPlaylistMembers(mediaStoreId: Long, playlistId: Long, resolver: ContentResolver): Boolean {
        val uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mediaStoreId)
        val projection = arrayOf(
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION)
        val cursor = resolver.query(uri, projection, null, null, null)
                ?: return false
        if (cursor.moveToFirst()) {
            val sql = MediaScanner.buildInsertQuery("'playlist$playlistId'",
                    arrayOf("_data", "artist", "album", "title",
                            "time1", "time2", "bitrate",
                            "composer", "duration"))
            val statement = db.compileStatement(sql)
            statement.bindLong(5, 0)
            statement.bindLong(6, 0)
            statement.bindNull(8)
            do {
                statement.bindString(1, cursor.getString(0))
                statement.bindNullableString(2, cursor.getString(1))
                statement.bindNullableString(3, cursor.getString(2))
                statement.bindNullableString(4, cursor.getString(3))
                val durationSeconds = cursor.getLong(5) / 1000
                val fileSizeBytes = cursor.getLong(4)
                statement.bindLong(7, AudioLengthHelper.estimateBitrate(durationSeconds.toInt(), fileSizeBytes))
                statement.bindLong(9, durationSeconds)
                statement.executeInsert()
            } while (cursor.moveToNext())
            statement.close()
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    companion object {

        /**
         * Projection shared by every track query, so the column order read by
         * LocalAudio.fromCursor is the same for alltracks and the playlist tables.
         */
        val allColumns = arrayOf("title", "_data", "album", "artist", "_id", "time1", "time2", "composer", "duration", "bitrate", "year", "track")

        /**
         * Reads alltracks directly with the all-tracks sort order; the "sort_check" preference is
         * passed on to listFromCursor.
         */
        fun loadAllTracks(): ArrayList<LocalAudio> {
            val cursor: Cursor? = playlistDB.db.query("alltracks", allColumns, null, null, null, null,
                    LocalDataItem.getSortOrderForTracks(App.pref, LocalSection.allTracks))
            if (cursor != null) {
                val list = LocalAudio.listFromCursor(cursor, App.pref.getBoolean("sort_check", false))
                cursor.close()
                return list
            }
            return ArrayList()
        }

        /**
         * The name is quoted because id -1 gives playlist-1, which unquoted would read as the
         * expression playlist minus 1.
         */
        private fun createPlaylistTable(id: Long, database: SQLiteDatabase) {
            database.execSQL("CREATE TABLE IF NOT EXISTS 'playlist$id' (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_data TEXT NOT NULL," +
                    "artist TEXT," +
                    "title TEXT NOT NULL," +
                    "album TEXT," +
                    "time1 INTEGER," +
                    "composer TEXT," +
                    "time2 INTEGER," +
                    "duration INTEGER," +
                    "bitrate INTEGER," +
                    "year INTEGER," +
                    "track INTEGER)")
        }

        /**
         * UNIQUE(_data) ON CONFLICT REPLACE makes a re-insert of a known path overwrite its row
         * instead of failing.
         */
        private fun createFoldersTable(database: SQLiteDatabase) {
            // folder_name holds the display name with storage prefixes replaced by sdcardN
            database.execSQL("CREATE TABLE IF NOT EXISTS tablefolders(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_folder TEXT NOT NULL, _data TEXT NOT NULL, folder_name TEXT NOT NULL, field_count INTEGER, UNIQUE (_data) ON CONFLICT REPLACE)")
        }

        /**
         * UNIQUE(_data,time1,time2) lets one file hold several cue entries that differ by start
         * and end, while writing the same entry again replaces it.
         */
        private fun createAllTracksTable(database: SQLiteDatabase) {
            database.execSQL("CREATE TABLE IF NOT EXISTS alltracks(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_data TEXT NOT NULL ," +
                    "album TEXT," +
                    "artist TEXT ," +
                    "composer TEXT ," +
                    "parent TEXT NOT NULL," +
                    "title TEXT NOT NULL," +
                    "track INTEGER, " +
                    "duration INTEGER," +
                    "bitrate INTEGER," +
                    "time1 INTEGER," +
                    "time2 INTEGER," +
                    "date_added INTEGER," +
                    "year INTEGER," +
                    "is_read_cover INTEGER," +
                    "is_write_cover INTEGER," +
                    "cue_file_path TEXT, " +
                    "UNIQUE (_data,time1,time2) " +
                    "ON CONFLICT REPLACE)")
        }
    }
}
