/*
 * Reads, saves and clears one track's lyrics across three stores: tags inside the audio file or
 * its cue sheet, a local lyrics database keyed by identifier, and VK audio tags. saveLyricsAll
 * tries the file first, falls back to the database, and then writes to VK for VK tracks. Three
 * fields cache the text last known in each store, so unchanged text is not written again. Calling
 * loadLyrics and loadLyricsFromDb first fills those caches. The id -2 marks lyrics kept in the
 * file, both in the database and on LyricsData, and -3 marks LyricsData whose text went to VK.
 */
package air.stellio.player.Utils

import air.stellio.player.BuildConfig
import air.stellio.player.Apis.LyricsLoader
import air.stellio.player.Datas.LyricsEncData
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.json.LyricsData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudioCue
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.CueManager
import air.stellio.player.Helpers.Constants
import air.stellio.player.Helpers.lyricsDb
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkTagData
import air.stellio.player.vk.helpers.VkDB

import io.reactivex.Observable

import java.io.File

class LyricsManager(private val audio: AbsAudio) {

    /**
     * Lyrics last read from or written to the file or cue sheet. saveToFile and saveLyricsToDb
     * compare against it to skip text the file already holds.
     */
    private var lyricsText: String? = null
    /**
     * Lyrics last read from or written to VK. saveLyricsToVk returns early when asked to write the
     * same text.
     */
    private var savedLyrics: String? = null
    val identifier: String by lazy {
        audio.buildIdentifier()
    }
    private val cueManager: CueManager? by lazy {
        if (audio is LocalAudioCue) findCueManagerFor(audio) else null
    }
    /**
     * Database copy as last loaded or stored. It is null after any delete.
     */
    private var savedLyricsDb: String? = null

    private var needCheck = true

    /**
     * While needCheck is set, each call rechecks the file name and clears the flag only for a
     * non-null, non-restricted path. A writable result is therefore cached, while a missing or
     * restricted one is checked again next time. Returns true when the file may be written.
     */
    private fun checkNeedsCheck(): Boolean {
        if (needCheck) {
            val des = audio.fileName
            needCheck = des == null || NeoFile.isRestrictedPath(des)
        }
        return !needCheck
    }

    private fun AbsAudio.buildIdentifier(): String {
        // "Band" and "Song" give "Band - Song"; a null or empty artist gives just the title.
        return if (artist?.isNotEmpty() == true)
            artist + " - " + title
        else
            title
    }

    fun hasLyricsInDb(): Boolean {
        return lyricsDb().isLyricsSaved(identifier)
    }

    /**
     * True when the lyrics of this track were marked as kept in its file (see clearLyricsInDb).
     */
    fun isTagLyricsMarked(): Boolean = lyricsDb().getLyricsId(identifier) == -2L

    /**
     * Replaces stored lyrics with a query row of id -2, the mark read by isTagLyricsMarked, once
     * the file holds the text.
     */
    fun clearLyricsInDb() {
        savedLyricsDb = null
        lyricsDb().deleteLyrics(identifier)
        lyricsDb().insertQuery(-2, identifier)
    }

    /**
     * Unlike clearLyricsInDb, this leaves no -2 mark behind.
     */
    fun removeLyricsInDb() {
        lyricsDb().deleteLyrics(identifier)
        lyricsDb().deleteQuery(identifier)
        savedLyricsDb = null
    }

    fun getLyricsInDb(): String? = savedLyricsDb

    /**
     * Only positive ids point at a lyrics row. Null, -2 and other non-positive ids give null and
     * reset savedLyricsDb.
     */
    fun loadLyricsFromDb(): LyricsData? {
        val id = lyricsDb().getLyricsId(identifier)
        val lyricsData = if (id != null && id > 0)
            lyricsDb().getLyrics(id)
        else
            null
        savedLyricsDb = lyricsData?.lyrics
        return lyricsData
    }

    fun loadLyrics(): LyricsData? {
        // A kind equal to LocalAudio.AUDIO_KIND reads the track's cue sheet. Any other kind reads
        // the audio file's tag, if the file exists.
        val lyrics = if (LocalAudio.AUDIO_KIND == audio.describeContents()) {
            getCueLyrics(audio as LocalAudioCue)
        } else {
            val file = audio.fileName
            if (file != null && File(file).exists()) LyricsEncData.fromAudioPath(file)?.lyrics else null
        }
        // This is set even when null, so later saves compare against what the file held at load
        // time.
        lyricsText = lyrics

        return if (!lyrics.isNullOrBlank()) createLyricsData(lyrics, -2L) else null
    }

    fun loadVkLyrics(): Observable<LyricsData> {
        return VkApi.findLyrics("", audio as VkAudio).map {
            // An empty result or blank first lyrics both give LyricsData.createEmpty(), so savedLyrics
            // is left unchanged.
            if (it.isNotEmpty()) {
                if (it[0].lyrics.isBlank()) return@map LyricsData.createEmpty()
            } else {
                return@map LyricsData.createEmpty()
            }
            return@map it[0].also { d ->
                savedLyrics = d.lyrics
                d.artist = audio.artist ?: ""
                d.title = audio.title
            }
        }
    }

    /**
     * Looks up the cue sheet path stored in the playlist database for this file and track number.
     * Gives null when the file name or the path is missing.
     */
    private fun findCueManagerFor(audioCue: LocalAudioCue): CueManager? = audioCue.fileName?.let {
        playlistDB.getCueFilePath(it, audioCue.trackNumber)
    }?.let { CueManager.create(it) }

    private fun getCueLyrics(cue: LocalAudioCue): String? {
        val manager = cueManager ?: findCueManagerFor(cue)
        return manager?.getTrackLyrics(cue.trackNumber)
    }

    /**
     * Column 0 of the query row is the query id and column 2 the lyrics id. A lyrics id of -1
     * means the query owns a list of lyrics, which is returned, and an empty list also deletes the
     * query row. Any other id, or no row, gives null.
     */
    fun findLyricsByQuery(query: String): List<LyricsData>? {
        val c = lyricsDb().database.query(Constants.queryTable, null, "${Constants.queryColumn} = ?", arrayOf(query), null, null, null)
        if (c.moveToFirst()) {
            val lyricsId = c.getLong(2)
            val queryId = c.getLong(0)
            c.close()
            if (lyricsId == (-1).toLong()) {
                val queryLyrics = lyricsDb().getQueryLyrics(queryId)
                if (queryLyrics.isEmpty()) {
                    lyricsDb().deleteQuery(query)
                }
                return queryLyrics
            }
        } else {
            c.close()
        }
        c.close()
        return null
    }

    fun hasQuery(query: String) = lyricsDb().containsQuery(query)

    fun isQueryStored(query: String) = lyricsDb().hasLyrics(query)

    /**
     * Google Play builds search through LyricsLoader; other builds use the activity's lyrics
     * provider.
     */
    fun searchLyrics(mainActivity: MainActivity, query: String): Observable<out List<LyricsData>> {
        return if (BuildConfig.GOOGLE_PLAY_VERSION) {
            LyricsLoader.loadLyrics(query)
        } else {
            mainActivity.lyricsProvider.search(query)
        }
    }

    /**
     * Replaces, rather than appends to, whatever was stored for query.
     */
    fun storeLyrics(lyrics: List<LyricsData>, query: String) {
        lyricsDb().deleteLyrics(query)
        lyricsDb().insertLyricsList(lyrics, query)
    }

    /**
     * Returns true when the file or cue sheet now holds c.
     */
    private fun saveToFile(c: String): Boolean {
        if (!checkNeedsCheck()) return false

        // Text the file already holds needs no write. It only refreshes the -2 mark, and reports
        // success only when that text is non-null.
        if (c == lyricsText) {
            if (lyricsText != null) clearLyricsInDb()
            return lyricsText != null
        }
        // VK tracks can be written only once they are cached locally.
        if (audio is VkAudio && !audio.isInCache(false)) return false

        val file = audio.fileName ?: return false

        var saved = if (LocalAudio.AUDIO_KIND == audio.describeContents())
            saveCueLyrics(audio as LocalAudioCue, cueManager, c)
        else false

        // A file under a NeoFile storage root is copied to a cache file, written there by the
        // native bridge and copied back. A copy failure throws instead of returning false. This
        // result replaces the cue result whenever the audio file exists.
        if (File(file).exists()) {
            saved = if (NeoFile.findStorageRoot(file) != null) {
                val localFile = NeoFile.newInstance(File(file))
                val cacheFile = NeoFile.createCacheFile(FileUtils.getFileName(file))
                if (!NeoFile.copyFileTo(localFile, cacheFile))
                    throw IllegalStateException("Failed to copy file from Sdcard")

                val isProgress = MainActivity.nativeBridge.writeLyrics(cacheFile.absolutePath, c)

                val isSaved = NeoFile.copyFile(cacheFile, localFile)
                cacheFile.delete()
                if (!isSaved)
                    throw IllegalStateException("Failed to copy file to Sdcard")
                isProgress
            } else {
                MainActivity.nativeBridge.writeLyrics(file, c)
            }
        }

        // On success lyricsText follows the file, and the database entry is replaced by the -2
        // mark.
        if (saved) {
            lyricsText = c
            clearLyricsInDb()
        }
        return saved
    }

    fun saveLyricsAll(lyricsData: LyricsData? = null, lyrics: String? = lyricsData?.lyrics?.trim()) {
        if (lyrics.isNullOrBlank()) return
        saveLyricsIfNeeded(lyricsData, lyrics)
        if (audio is VkAudio)
            saveLyricsToVk(lyricsData, lyrics)
    }

    /**
     * Falls back to the database only when the file write fails. After a file write the data id
     * becomes -2, unless it is already -3.
     */
    fun saveLyricsIfNeeded(lyricsData: LyricsData?, lyrics: String?) {
        if (lyrics.isNullOrBlank()) return
        if (!saveToFile(lyrics)) {
            saveLyricsToDb(lyricsData, lyrics)
        } else if (lyricsData?.id != -3L) {
            lyricsData?.id = -2L
        }
    }

    fun saveLyricsToDb(lyricsData: LyricsData?, lyrics: String?) {
        // Skips text that is already in the database or in the file.
        if (lyrics.isNullOrBlank() || savedLyricsDb == lyrics || lyricsText == lyrics) return
        when {
            // An existing row is updated in place. Otherwise the given data is inserted, or new
            // data with track id 0 built from the track's artist and title.
            lyricsDb().hasLyrics(identifier) -> lyricsDb().updateLyrics(identifier, lyrics)
            lyricsData != null -> lyricsDb().insertLyrics(lyricsData, identifier)
            else -> lyricsDb().insertLyrics(createLyricsData(lyrics), identifier)
        }
        savedLyricsDb = lyrics
    }

    fun refreshLyrics() {
        //очищаем файл, только у файлов с доступом
        when {
            // Files that cannot be written keep their tags, and only the database is cleared
            // below.
            !checkNeedsCheck() -> Unit
            LocalAudio.AUDIO_KIND == audio.describeContents() ->
                clearCueLyrics(audio as LocalAudioCue)
            else -> {
                val file = audio.fileName
                // The file tag is blanked only when lyrics for this identifier are recorded in the
                // database.
                if (file != null && File(file).exists() && lyricsDb().isLyricsSaved(identifier)) {
                    if (NeoFile.findStorageRoot(file) != null) {
                        val localFile = NeoFile.newInstance(File(file))
                        val cacheFile = NeoFile.createCacheFile(FileUtils.getFileName(file))
                        if (!NeoFile.copyFileTo(localFile, cacheFile))
                            throw IllegalStateException("Failed to copy file from Sdcard")

                        MainActivity.nativeBridge.writeLyrics(cacheFile.absolutePath, "")

                        val isSaved = NeoFile.copyFile(cacheFile, localFile)
                        cacheFile.delete()
                        if (!isSaved)
                            throw IllegalStateException("Failed to copy file to Sdcard")
                    } else {
                        MainActivity.nativeBridge.writeLyrics(file, "")
                    }
                }
            }
        }

        //удаляем текст из базы
        removeLyricsInDb()
    }

    /**
     * Uses the given manager, else looks the cue sheet up again. Returns false when none is found.
     */
    private fun saveCueLyrics(cue: LocalAudioCue, cm: CueManager?, lyrics: String): Boolean {
        val cueManager = cm ?: findCueManagerFor(cue)
        if (cueManager != null) {
            cueManager.setTrackLyrics(cue.trackNumber, lyrics)
            return true
        }
        return false
    }


    private fun clearCueLyrics(cue: LocalAudioCue) =
        saveCueLyrics(cue, cueManager, "")

    /**
     * Clears the lyrics from the file or cue sheet and the database, and for VK tracks also from
     * the VK tags.
     */
    fun updateLyrics() {
        refreshLyrics()
        if (audio is VkAudio) clearVkLyrics()
    }

    /**
     * A null artist becomes an empty string.
     */
    fun createLyricsData(lyrics: String = "", trackId: Long = 0) = LyricsData(lyrics, audio.artist ?: "", audio.title, trackId)

    fun saveLyricsToVk(lyricsData: LyricsData? = null, lyrics: String? = lyricsData?.lyrics?.trim()) {
        // The same text as the last VK write needs no request, but non-null text still marks the
        // data -3.
        if (lyrics == savedLyrics) {
            if (savedLyrics != null)
                lyricsData?.id = -3L
            return
        }
        // Acts only on VK audio that has a second hash part and is the user's own. It reads the
        // current tags, puts in the lyrics and writes them back.
        val audioSaveLyrics: (AbsAudio) -> Unit = { ca ->
            if (ca is VkAudio && ca.hasSecondHashPart && ca.isOwnAudio) {
                var tag: VkTagData? = null
                // tag is set in the success callback, so the write below runs only if that
                // callback has run by the time subscribe returns. A read error is only logged.
                VkApi.getAudioTags(ca).subscribe({ tag = it; tag?.lyrics = lyrics }) {
                    AppLogger.logWarning("Error during read vk lyrics: ${it.message}")
                }
                tag?.also { taga ->
                    VkApi.setAudioTags(ca, taga).subscribe({
                        if (it != null) {
                            VkDB.instance.updateAudio(it)
                            (ca as VkAudio).lyricsId = it.lyricsId
                        }

                        savedLyrics = lyrics

                        if (savedLyrics?.isNotEmpty() == true)
                            lyricsData?.id = -3L
                    }) { er ->
                        AppLogger.logWarning("Error during write vk lyrics: ${er.message}")
                    }
                }
            }
        }

        // Every stored VK audio sharing this track's path gets the lyrics. When none is found, the
        // track itself does.
        val list = if (audio is VkAudio) VkDB.instance.getAudiosByPath(audio) else null
        if (list.isNullOrEmpty()) audioSaveLyrics(audio)
        else list.forEach {
            audioSaveLyrics(it)
        }
    }

    /**
     * Writes empty lyrics, and does nothing when savedLyrics is already empty.
     */
    fun clearVkLyrics() {
        saveLyricsToVk(null, "")
    }
}
