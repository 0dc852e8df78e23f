/*
 * Rebuilds the local track library in the alltracks table, either by importing the MediaStore
 * audio index or by walking folders through native scan calls whose callbacks write rows through
 * one shared compiled INSERT OR REPLACE statement. run picks the mode from the stored last scan
 * type: an empty library gets the MediaStore import, a library last built by that import gets a
 * full folder rescan, and any other state gets an incremental rescan that reprocesses only changed
 * files. Each mode runs inside one database transaction, so an exception rolls the library back to
 * its previous contents. After a folder walk, stale rows are pruned, tablefolders is emptied and
 * playlist 1 is refilled with recent additions. Callers go through scanInBackground or
 * runScanSafely, which wrap the work with the shared isScanning flag and post an OperationResult.
 */
package air.stellio.player.Tasks

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.v.OperationResult
import air.stellio.player.Datas.main.LocalAudioExtendedCue
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Fragments.local.runOnce
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.PlaylistParser
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.RomUtils
import air.stellio.player.Utils.StorageUtils
import air.stellio.player.Utils.io
import air.stellio.player.vk.helpers.AudioLengthHelper

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteStatement
import android.os.Build
import android.provider.MediaStore

import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays

import org.greenrobot.eventbus.EventBus

/**
 * The fullScan argument does not affect which scan runs; it only feeds the flag in the posted
 * OperationResult. The instance is itself the Action that scanInBackground hands to
 * Completable.fromAction.
 */
class MediaScanner(private val fullScan: Boolean) : Action{

    /**
     * Set by detectScanType at the start of every run and read afterwards by scanPaths and
     * saveScanResult, so saveScanResult is only meaningful after run has been called.
     */
    private var scanType = SCAN_DETECT_AUTO

    private fun detectScanType() {
        // The stored value is written by saveScanResult after each successful scan. For example, a
        // stored 1 (SCAN_TYPE_ALL_FILES) with a non-empty library yields SCAN_TYPE_NEW_FILES, and
        // a stored 2 or 3 yields SCAN_TYPE_REPLACE_FILES.
        val lastScanType = App.pref.getInt("last_scan_type", SCAN_DETECT_AUTO)
        when {
            playlistDB.isAllTracksEmpty -> scanType = SCAN_TYPE_ALL_FILES
            lastScanType == SCAN_TYPE_ALL_FILES -> scanType = SCAN_TYPE_NEW_FILES
            else -> scanType = SCAN_TYPE_REPLACE_FILES
        }
    }

    /**
     * Returns the distinct parent folders of every MediaStore entry not flagged as non-music. It
     * returns null rather than an empty array when the query fails or matches no rows.
     */
    @get:SuppressLint("Recycle")
    private val musicPaths: Array<String>?
        get() {
            val cursor = App.instance.contentResolver?.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Media.DATA),
                    MediaStore.Audio.Media.IS_MUSIC + " != ?",
                    arrayOf("0"),
                    null) ?: return null
            return try {
                if (cursor.moveToFirst()) {
                    val pathSet = HashSet<String>()
                    do {
                        // Entries whose parent path comes back null are skipped, and the HashSet
                        // collapses duplicate folders.
                        val path = FileUtils.getParentPath(cursor.getString(0))
                        path?.let {
                            pathSet.add(it)
                        }
                    } while (cursor.moveToNext())
                    pathSet.toTypedArray()
                } else {
                    null
                }
            } finally {
                cursor.close()
            }
        }

    /**
     * Maps the stored list position to a threshold in seconds, e.g. position 3 gives 15. Any
     * position outside 0..5 throws.
     */
    private val skipShortTimeSeconds: Int
        get() = when(App.pref.getInt("skipshorttime_pos", 0)) {
            0 -> 0
            1 -> 5
            2 -> 10
            3 -> 15
            4 -> 20
            5 -> 30
            else -> throw IllegalArgumentException("Unknown value preference skipshorttime")
        }

    /**
     * Imports the library straight from MediaStore without touching the file system. Every row
     * goes through the shared insert statement inside one transaction.
     */
    private fun fastScan() {
        val skipShortTime = skipShortTimeSeconds
        val db = playlistDB.db
        db.beginTransactionNonExclusive()
        try {
        // The table is dropped and rebuilt inside the transaction, so a failure leaves the old
        // table in place.
        playlistDB.recreateAllTracksTable()
        val compileSta = compileInsertStatement(playlistDB)
        val cursor = App.instance.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE),
                MediaStore.Audio.Media.IS_MUSIC + " != ?",
                arrayOf("0"),
                null)
        cursor?.let {
            if (cursor.moveToFirst()) {
                do {
                    // MediaStore duration is in milliseconds and integer division truncates it.
                    // With a 5-second threshold, 5999 ms becomes 5 and is skipped because 5 < 5 is
                    // false, while 6000 ms becomes 6 and is kept. With threshold 0, tracks under
                    // one second are still dropped.
                    val duration = (cursor.getInt(6) / 1000)
                    if(skipShortTime < duration) {
                        val path = cursor.getString(0)
                        val folderPath = FileUtils.getParentPath(path)
                        val size = cursor.getLong(7)
                        compileSta.bindString(1, path)
                        compileSta.bindNullableString(2, cursor.getString(1))
                        compileSta.bindNullableString(3, cursor.getString(2))
                        // Parameters 8, 9, 13 and 15 are never bound here. Since the statement is
                        // freshly compiled and every row rebinds the same indices, those columns
                        // are inserted as NULL.
                        compileSta.bindNull(4)
                        compileSta.bindString(5, folderPath)
                        compileSta.bindString(6, cursor.getString(3))
                        compileSta.bindLong(7, cursor.getInt(4).toLong())
                        compileSta.bindLong(10, cursor.getInt(5).toLong())
                        compileSta.bindLong(11, duration.toLong())
                        compileSta.bindLong(12, AudioLengthHelper.estimateBitrate(duration, size))
                        compileSta.bindNull(14)
                        compileSta.executeInsert()
                    }
                } while (cursor.moveToNext())
            }
            // The cursor is closed only when the query returned one. The statement is closed after
            // the loop either way.
            cursor.close()
        }
        compileSta.close()
        db.setTransactionSuccessful()
        } finally {
        db.endTransaction()
        }
    }

    /**
     * Walks folders on disk and writes the results in one transaction, then rebuilds the derived
     * tables (folders and recently added) before committing.
     */
    @SuppressLint("ApplySharedPref")
    private fun makeFullScan() {
        val librosa = App.pref.getBoolean("lesssec", true)
        val skipmp4 = App.pref.getBoolean("skipmp4", true)
        val skipogg = App.pref.getBoolean("skipogg", true)
        val pathToBeginingFolder = PrefFragment.getEncoding(App.pref)
        val skipShortTime = skipShortTimeSeconds
        val isPlaylistImported = App.pref.getBoolean("playlist_imported", false)
        val scanDefaultPaths = App.pref.getBoolean("scan_default_media_paths", false)
        var musicFolders = PrefFragment.getMusicFolders().toTypedArray()
        // True only when the configured folder list is exactly the root "/".
        val useAllStorage = musicFolders.size == 1 && "/" == musicFolders[0]
        val db = playlistDB.db
        db.beginTransactionNonExclusive()
        try {
        val statement = compileInsertStatement(playlistDB)
        var paths: Array<String>? = musicPaths

        // MediaStore-derived folders are used only when the scan_default_media_paths preference is
        // set, the folder list is just "/", and MediaStore returned folders. Otherwise the
        // configured folders are used, and on Android M and later a lone "/" is replaced by the
        // StorageUtils paths.
        if (!scanDefaultPaths || !useAllStorage || paths == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && useAllStorage) {
                musicFolders = StorageUtils.paths.toTypedArray()
            }
            paths = musicFolders
        }

        // paths cannot be null here: it is either the non-null MediaStore result or the folder
        // array just assigned.
        scanPaths(playlistDB, paths!!, statement, pathToBeginingFolder, librosa, skipmp4, skipogg,
                skipShortTime, false, !scanDefaultPaths)

        // Fallback for a first-time "/" setup: if the walk produced no tracks at all, or (on M and
        // later) none under the scanned paths, the MediaStore folders are scanned instead.
        if (!isPlaylistImported && !scanDefaultPaths && useAllStorage &&
                (!playlistDB.hasTracks() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !playlistDB.hasTracksInPaths(paths))) {
            paths = musicPaths
            if (paths != null && !paths.isEmpty()) {
                // commit rather than apply makes the switch to MediaStore folders persist
                // synchronously, so later scans take the branch above from then on.
                App.pref.edit().putBoolean("scan_default_media_paths", true).commit()
                scanPaths(playlistDB, paths, statement, pathToBeginingFolder, librosa, skipmp4, skipogg,
                        skipShortTime, false, false)
            }
        }
        statement.close()
        // Pruning needs every row written, so it follows both scanPaths calls and the statement
        // close.
        deleteStaleTracks(playlistDB)
        db.execSQL("DELETE FROM tablefolders")

        // The returned value is discarded; only the getter's own work matters here, and it runs
        // right after tablefolders is emptied.
        playlistDB.allFolders

        fillRecentlyAdded(playlistDB)

        // Runs inside the still-open transaction, before it is marked successful.
        runOnce(SaveBeginningFolder, "playlist_imported")

        db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getScanType() = scanType

    /**
     * isScanning is raised before subscribing, and doFinally clears it on completion, error or
     * disposal. Success saves the scan result with endOfScan false; failure only logs and posts an
     * OperationResult carrying the exception.
     */
    @SuppressLint("CheckResult")
    fun scanInBackground() {
        isScanning = true
        (
            Completable.fromAction(this)
                .doFinally(ClearScanningFlag)
        ).io()
            .subscribe(
                Action { saveScanResult(false) },
                Consumer { ex ->
                    ex.printDebug()
                    // The flag is true only when this scanner was built with fullScan and
                    // detection chose the MediaStore import.
                    EventBus.getDefault().post(OperationResult(getFullScan() && getScanType() == SCAN_TYPE_ALL_FILES, ex))
                }
            )
    }

    /**
     * Runs the scan on the calling thread. Any Exception is logged and posted as a failed
     * OperationResult instead of being thrown, and the finally block always clears isScanning.
     */
    fun runScanSafely() {
        isScanning = true
        try {
            run()
            saveScanResult(true)
        } catch (ex: Exception) {
            ex.printDebug()
            EventBus.getDefault().post(OperationResult(fullScan && scanType == SCAN_TYPE_ALL_FILES, ex))
        } finally {
            isScanning = false
        }
    }

    /**
     * SCAN_TYPE_ALL_FILES selects the MediaStore import; both other types walk folders, and
     * scanPaths tells them apart.
     */
    override fun run() {
        detectScanType()
        AppLogger.logDebug("scanner: " + scanType)
        when (scanType) {
            SCAN_TYPE_REPLACE_FILES, SCAN_TYPE_NEW_FILES -> makeFullScan()
            else -> {
                val currentTimeMillis = System.currentTimeMillis()
                fastScan()
                AppLogger.logDebug("scan: fast scan took = " + (System.currentTimeMillis() - currentTimeMillis))
            }
        }
    }

    /**
     * Records the scan time in seconds and the scan type. The stored type is what detectScanType
     * reads next time to pick between the three modes.
     */
    private fun saveScanResult(endOfScan: Boolean) {
        App.pref.edit().putLong(AbsMainActivity.oldScanTimeKey, System.currentTimeMillis() / 1000).apply()
        App.pref.edit().putInt("last_scan_type", scanType).apply()
        if (scanType != SCAN_TYPE_ALL_FILES)
            // The cover tag scan is started only after folder walks, not after the MediaStore
            // import. endOfScan is passed through as its last argument.
            App.coverImageTagManager.startScan(0, true, false, true, endOfScan)
        EventBus.getDefault().post(OperationResult(fullScan && scanType == SCAN_TYPE_ALL_FILES))
    }

    fun getFullScan() = fullScan;

    /**
     * Deletes every path still left in the map, in batches of at most 999 paths, which matches
     * SQLite's default limit on bound parameters. For example, 2500 paths are deleted as 999, 999
     * and 502.
     */
    fun removeDeletedTracks(mapTracks: HashMap<String, Int>, playlistDB: PlaylistDB) {
        val deleteCount = mapTracks.size
        AppLogger.logDebug("onScanEnd called deleteCount = " + deleteCount)
        if (deleteCount > 0) {
            val paths = mapTracks.keys.toTypedArray()
            var i = 0
            while (i < deleteCount) {
                val chunkSize = Math.min(deleteCount - i, 999)
                playlistDB.deleteTracksByPath(Arrays.copyOfRange(paths, i, i + chunkSize))
                i += chunkSize
            }
        }
    }

    /**
     * Finds each path that has at least one row with a nonzero time1 or time2 (as cue-sheet rows
     * are written), then deletes the rows for those same paths where both times are 0. This keeps
     * a cue file's tracks and drops the plain whole-file entry.
     */
    private fun deleteStaleTracks(db: PlaylistDB) {
        val query = db.db.query("alltracks", arrayOf("_data", "parent"),
                "time1 != ? OR time2 != ?", arrayOf("0", "0"), "_data", null, null)
        if (query.moveToFirst()) {
            val sb = StringBuilder()
            // For two paths this builds "(time1 = 0 AND time2 = 0) AND (_data = ? OR _data = ?)",
            // with one placeholder per row of the grouped query.
            sb.append("(").append("time1").append(" = 0 AND ").append("time2").append(" = 0) AND (")
            val paths = arrayOfNulls<String>(query.count)
            var i = 0
            while (true) {
                paths[i] = query.getString(0)
                sb.append("_data").append(" = ?")
                // Stops once the array is full, so no trailing " OR " is appended after the last
                // placeholder.
                if (i >= paths.size - 1)
                    break
                else
                    sb.append(" OR ")
                if (!query.moveToNext())
                    break
                ++i
            }
            sb.append(")")
            db.db.delete("alltracks", sb.toString(), paths)
        }
        query.close()
    }

    /**
     * Rebuilds playlist 1 from alltracks, walking distinct date_added values from newest to
     * oldest. Each value opens a one-hour window below it, and the walk stops once at least 20
     * rows have been copied or the dates run out.
     */
    private fun fillRecentlyAdded(db: PlaylistDB) {
        val idCurrentPlaylist = 1L
        val t = System.currentTimeMillis()
        AppLogger.logDebug("fillRecentlyAdded called t = " + t)
        db.clearPlaylistTable(idCurrentPlaylist)
        val cursor = db.db.rawQuery("select date_added from alltracks group by date_added order by date_added desc", null)
        if (cursor.moveToFirst()) {
            val statement = db.db.compileStatement(buildInsertQuery("'playlist$idCurrentPlaylist'",
                    arrayOf("_data", "artist", "album", "title", "time1", "time2",
                            "bitrate", "composer", "duration", "track")))
            // Upper bound of the current window. It starts unbounded and then moves down to the
            // previous window's lower edge, so windows never overlap.
            var lastData = Integer.MAX_VALUE
            var rowsCount = 0
            while (true) {
                // Example: dates 10000, 9500 and 5000. The first pass copies rows with 6400 <
                // date_added < MAX_VALUE, which covers both 10000 and 9500. The second copies rows
                // in (5900, 6400), which is empty. The third copies rows in (1400, 5900).
                val currentModificationTime = cursor.getInt(0) - 3600
                val trackCursor = db.db.query("alltracks", PlaylistDB.allColumns,
                        "date_added > ? AND date_added < ?", arrayOf(currentModificationTime.toString(), lastData.toString()), null, null, null)
                rowsCount += trackCursor.count
                if (trackCursor.moveToFirst()) {
                    do {
                        statement.bindString(1, trackCursor.getString(1))
                        statement.bindNullableString(2, trackCursor.getString(3))
                        statement.bindNullableString(3, trackCursor.getString(2))
                        statement.bindString(4, trackCursor.getString(0))
                        statement.bindLong(5, trackCursor.getLong(5))
                        statement.bindLong(6, trackCursor.getLong(6))
                        statement.bindLong(7, trackCursor.getLong(9))
                        statement.bindNullableString(8, trackCursor.getString(7))
                        statement.bindLong(9, trackCursor.getLong(8))
                        statement.bindLong(10, trackCursor.getLong(11))
                        statement.executeInsert()
                    } while (trackCursor.moveToNext())
                }
                trackCursor.close()

                // The 20-row threshold is checked only after a whole window is copied, so the
                // playlist can end up with more than 20 rows.
                if (rowsCount >= 20 || !cursor.moveToNext())
                    break
                lastData = currentModificationTime
            }
            statement.close()
        }
        cursor.close()
    }

    /**
     * Builds the callback object that native scanning calls for each file. All inserts go through
     * the given statement. charset enables tag re-decoding, and existingTracks is required only
     * when needToProcessTrack is called.
     */
    private fun createListener(statement: SQLiteStatement, charset: String?,
                               existingTracks: HashMap<String, Int>?): NativeScanListener {
        val hasCharset = charset != null
        return object : NativeScanListener {
            /**
             * Tried in order, and the first match wins. The parenthesised forms come before their
             * bare forms, so "(feat." is cut together with its closing bracket.
             */
            private val featuringTokens = arrayOf(" (feat.", " (ft.", " ft.", " feat.", " при уч.")

            override fun needToProcessTrack(parent: String, name: String, modTime: Int): Boolean {
                val pathAndFile = parent +"/" + name
                // remove returns the stored date_added, or null for a path not yet in the map. A
                // new or changed file therefore returns true. Every path seen is taken out of the
                // map, so what remains afterwards are files no longer found.
                return existingTracks!!.remove(pathAndFile) != modTime
            }

            override fun onGetAudio(parent: String, name: String, title: String, artist: String?, album: String?,
                                    composer: String?, encodingTitle: Int, encodingArtist: Int,
                                    encodingAlbum: Int, encodingComposer: Int, track: Int, duration: Int,
                                    bitrate: Int, dateAdded: Int, year: Int)  {
                // The literal "<unknown>" tag is stored as NULL.
                var resultArtist = if (artist == "<unknown>") null else artist
                var resultAlbum = if (album == "<unknown>") null else album
                var resultComposer = if (composer == "<unknown>") null else composer
                var resultTitle = title
                if (hasCharset) {
                    // With a non-null input, convertByEncoding always returns a non-null string,
                    // so the assertion holds for the title.
                    resultTitle = convertByEncoding(title, encodingTitle, charset)!!
                    resultArtist = convertByEncoding(resultArtist, encodingArtist, charset)
                    resultAlbum = convertByEncoding(resultAlbum, encodingAlbum, charset)
                    resultComposer = convertByEncoding(resultComposer, encodingComposer, charset)
                }

                insertTrack(FileUtils.joinPath(parent, name), parent, resultTitle,
                        resultArtist, resultAlbum, resultComposer, track, duration, bitrate,
                        0, 0, dateAdded, year, null)
            }

            override fun onGetCue(parent: String, name: String) {
                try {
                    val cueFile = File(parent, name)

                    // The cue file is fully parsed before any insert, so a ParseException writes
                    // no tracks for that file.
                    val resTracks = PlaylistParser.parse(cueFile, null,
                            charset ?: PlaylistParser.defaultCharset)
                    for (resTrack in resTracks) {
                        val cueTrack = resTrack as LocalAudioExtendedCue
                        val rating = cueTrack.rating
                        val playCount = cueTrack.playCount
                        // playCount is stored as time1 and rating as time2. Duration is the end
                        // value minus playCount, with length used as the end when rating is 0. For
                        // example, playCount 60 with rating 0 and length 300 gives 240, and with
                        // rating 180 it gives 120.
                        insertTrack(cueTrack.getUrl(), parent, cueTrack.title, cueTrack.artistName,
                                cueTrack.albumName, cueTrack.composer, cueTrack.trackNumber,
                                if (rating == 0) cueTrack.length - playCount else rating - playCount,
                                cueTrack.bitrate, playCount, rating, cueTrack.lastModifTime,
                                cueTrack.albumYear, cueFile.path)

                    }
                } catch (ex: PlaylistParser.ParseException) {
                    // Only parse failures are caught and logged. Any other exception propagates
                    // and aborts the whole transaction.
                    AppLogger.logInfo("cue: exception path = "
                            + FileUtils.joinPath(parent, name) + " message = " + ex.message)
                }
            }


            override fun onGetPls(parent: String, name: String) {
            }

            private fun insertTrack(path: String, parent: String, title: String,
                                    artist: String?, album: String?, composer: String?,
                                    track: Int, duration: Int, bitrate: Int, time1: Int,
                                    time2: Int, dateAdded: Int, year: Int,
                                    cuePath: String?) {
                // a featuring part found in the artist is moved to the end of the title
                var featuring : String? = null
                var artistWithoutFeat = artist
                if (artist != null) {
                    for (token in featuringTokens) {
                        val startIndex = artist.indexOf(token)
                        if (startIndex >= 0) {
                            // For a parenthesised token, the cut ends after the next ')' or at the
                            // end of the string if there is none; bare tokens cut to the end. For
                            // example, artist "A (feat. B) X" with title "S" stores artist "A X"
                            // and title "S (feat. B)".
                            val endIndex = if (token[1] == '(') artist.indexOf(')', startIndex).let { if (it < 0) artist.length else it + 1 } else artist.length
                            featuring = artist.substring(startIndex, endIndex)
                            artistWithoutFeat = artist.replaceRange(startIndex, endIndex, "").trim()
                            break
                        }
                    }
                }

                statement.apply{
                    bindString(1, path)
                    bindNullableString(2, album)
                    bindNullableString(3, artistWithoutFeat)
                    bindNullableString(4, composer)
                    bindString(5, parent)
                    // Binds all 15 columns in the order of compileInsertStatement. Because the
                    // statement is INSERT OR REPLACE, a conflicting row is overwritten.
                    bindString(6, if (featuring == null) title else title + featuring)
                    bindLong(7, track.toLong())
                    bindLong(8, time1.toLong())
                    bindLong(9, time2.toLong())
                    bindLong(10, dateAdded.toLong())
                    bindLong(11, duration.toLong())
                    bindLong(12, bitrate.toLong())
                    bindLong(13, year.toLong())
                    bindNull(14)
                    bindNullableString(15, cuePath)
                    executeInsert()
                }
            }
        }
    }

    /**
     * For the incremental type with a non-empty table, only changed files are reprocessed and rows
     * for vanished paths are removed. In every other case the table is dropped and all files are
     * rescanned.
     */
    private fun scanPaths(db: PlaylistDB, paths: Array<String>, statement: SQLiteStatement,
                          pathToBeginingFolder: String?, librosa: Boolean,
                          skipmp4: Boolean, skipogg: Boolean, skipShortTime: Int,
                          isSystem: Boolean, deep: Boolean) {

        // Only the full-scan branches pass scanAll through to getScanPaths; the incremental branch
        // always passes true.
        val scanAll = paths.size == 1 && paths[0] == "/"
        if (scanType == SCAN_TYPE_REPLACE_FILES) {
            val cursor = db.db.query("alltracks", arrayOf("_data", "date_added"), null, null, null, null, null)
            if (cursor.moveToFirst()) {
                val existingTracks = HashMap<String, Int>()
                do {
                    // Maps each stored path to its date_added. needToProcessTrack compares the
                    // file time against this value.
                    existingTracks[cursor.getString(0)] = cursor.getInt(1)
                } while (cursor.moveToNext())
                cursor.close()

                db.clearCueTracks()
                // Cue tracks are cleared first because cue files are reparsed on every scan, while
                // unchanged plain files are skipped.
                MainActivity.scanChangedFiles(paths,
                        createListener(statement, pathToBeginingFolder, existingTracks),
                        librosa,
                        FileUtils.getAudioExtensions(skipmp4, skipogg),
                        skipShortTime,
                        getScanPaths(librosa, true),
                        isSystem, deep)
                // Paths that the listener never removed from the map belong to files no longer
                // found, so they are deleted.
                removeDeletedTracks(existingTracks, db)
            } else {
                cursor.close()
                // An empty table leaves nothing to compare against, so this falls back to a full
                // rebuild.
                db.recreateAllTracksTable()
                AppLogger.logDebug("scan: scan ALL cause cursor is null!")

                MainActivity.scanAllFiles(paths, createListener(statement, pathToBeginingFolder, null),
                        librosa, FileUtils.getAudioExtensions(skipmp4, skipogg),
                        skipShortTime, getScanPaths(librosa, scanAll), isSystem, deep)
            }
        } else {
            db.recreateAllTracksTable()
            MainActivity.scanAllFiles(paths, createListener(statement, pathToBeginingFolder, null),
                    librosa, FileUtils.getAudioExtensions(skipmp4, skipogg),
                    skipShortTime, getScanPaths(librosa, scanAll), isSystem, deep)
        }
    }

    /**
     * Fixes the 15-column order that every bindX index in this class refers to, from 1 (_data) to
     * 15 (cue_file_path).
     */
    private fun compileInsertStatement(playlistDB: PlaylistDB): SQLiteStatement {
        val INSERT_QUERY = buildInsertQuery("alltracks",
                arrayOf("_data", "album", "artist", "composer", "parent", "title", "track", "time1", "time2",
                        "date_added", "duration", "bitrate", "year", "is_read_cover", "cue_file_path"))
        val sta = playlistDB.db.compileStatement(INSERT_QUERY)
        return sta
    }

    /**
     * Lets doFinally reset the shared flag, whether the background scan ends normally or with an
     * error.
     */
    private object ClearScanningFlag: Action {
        override fun run() {
            isScanning = false
        }
    }

    /**
     * Syncs playlists from MediaStore and then stores the library's root folder path (or null)
     * under beginningfolder, synchronously via commit.
     */
    private object SaveBeginningFolder: () -> Unit {
        override fun invoke() = saveBeginningFolder()

        private fun saveBeginningFolder() {
            playlistDB.syncPlaylistsFromMediaStore(false)
            App.pref.edit()
                .putString("beginningfolder", playlistDB.run { getRootFolder()?.path })
                .commit()
        }
    }


    companion object {

        /**
         * Volatile, because the background completion path writes it and other threads read it.
         */
        @Volatile
        var isScanning = false
            private set

        const val SCAN_DETECT_AUTO = 0

        /** Whether the library was last built by walking the files (not the MediaStore import). */
        val fullScan: Boolean
            get() = App.pref.getInt("last_scan_type", SCAN_DETECT_AUTO).let { it == SCAN_TYPE_NEW_FILES || it == SCAN_TYPE_REPLACE_FILES }
        private const val SCAN_TYPE_ALL_FILES = 1
        private const val SCAN_TYPE_NEW_FILES = 2
        private const val SCAN_TYPE_REPLACE_FILES = 3

        /**
         * Public escape hatch for the otherwise private setter.
         */
        fun setScanning(scanning: Boolean) {
            isScanning = scanning
        }

        /**
         * Example: ("t", ["a","b"]) gives "INSERT OR REPLACE INTO t (a ,b) VALUES(  ? , ?)". The
         * trailing " ," is trimmed after each loop, so at least one column name is expected.
         */
        fun buildInsertQuery(tableName: String, columnNames: Array<String>): String {
            val sb = StringBuilder()
            sb.append("INSERT OR REPLACE INTO ").append(tableName).append(" (")
            for (column in columnNames) {
                sb.append(column).append(" ,")
            }
            sb.delete(sb.length - 2, sb.length).append(") VALUES( ")
            for (column in columnNames) {
                sb.append(" ? ,")
            }
            sb.delete(sb.length - 2, sb.length).append(")")
            return sb.toString()
        }

        /**
         * Encodes the string with Kotlin's default UTF-8 and decodes those bytes with the named
         * charset.
         */
        fun fixEncoding(what: String, encoding: String?): String {
            var ch = what
            if (encoding != null) {
                try {
                    val chars = what.toByteArray()
                    val correctCharset = Charset.forName(encoding)
                    ch = String(chars, correctCharset)
                } catch (e: UnsupportedEncodingException) {
                }
            }
            return ch
        }

        /**
         * Recovers text that was decoded as ISO-8859-1: the chars are turned back into the
         * original bytes and then decoded with the named charset.
         */
        fun convertCharset(what: String, encoding: String?): String {
            var ch = what
            if (encoding != null) {
                try {
                    val bad = Charset.forName("ISO8859_1")
                    val wrongCharset = what.toByteArray(bad)
                    val correctCharset = Charset.forName(encoding)
                    ch = String(wrongCharset, correctCharset)
                } catch (e: UnsupportedEncodingException) {
                }
            }
            return ch
        }

        /* encoding column
        * 0 - default
        * 1 - fixEncoding
        * 2 - convertCharset
        * */
        fun convertByEncoding(what: String?, encoding: Int,
                              charset: String? = PrefFragment.getEncoding(App.pref)
        ): String? {
            // Codes 1 and 2 select a converter. Any other code, a null text or a null charset
            // returns the input unchanged.
            if (charset == null || what == null || encoding !in 1..2) return what
            return if (encoding == 2) convertCharset(what, charset) else fixEncoding(what, charset)
        }

        /**
         * Collects only those fixed candidate paths that exist on this device, in the order they
         * are checked.
         */
        fun getScanPaths(librosa: Boolean, scanAll: Boolean): Array<String> {
            val paths = mutableListOf<String>()
            if (File("/storage/emulated/0").exists()) {
                addPathIfExists("/storage/emulated/legacy", paths)
                addPathIfExists("/storage/sdcard", paths)
                addPathIfExists("/sdcard", paths)
                addPathIfExists("/mnt/sdcard", paths)
            }

            // Before Android M, each /mnt/media_rw/sdcardN path (N from 0 to 2) is added only when
            // it exists and /storage/sdcardN also exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                for (i in 0..2) {
                    if (File("/storage/sdcard" + i).exists())
                        addPathIfExists("/mnt/media_rw/sdcard$i", paths)
                }
            }


            // The system directories are added only when librosa is set and the scan covers the
            // whole root.
            if (librosa) {
                if (scanAll) {
                    addPathIfExists("/system", paths)
                    addPathIfExists("/dev", paths)
                    addPathIfExists("/sys", paths)
                    addPathIfExists("/vendor", paths)
                    addPathIfExists("/etc", paths)
                    addPathIfExists("/d", paths)
                    addPathIfExists("/tmp-mksh", paths)
                    addPathIfExists("/acct", paths)
                    addPathIfExists("/proc", paths)
                    addPathIfExists("/res", paths)
                    addPathIfExists("/cust", paths)
                }

                if (RomUtils.isHtc)
                    addPathIfExists("/storage/emulated/0/HTCSpeakData", paths)

            }

            return paths.toTypedArray()
        }


        private fun addPathIfExists(path: String, to: MutableList<String>) {
            if (File(path).exists()) to.add(path)
        }
    }
}
