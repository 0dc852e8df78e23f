/*
 * Reads a CUE sheet into ordered key-to-value maps, serves per-track tags with an album-level
 * fallback, and writes edited tags back to the same file. Parsing runs once in the constructor,
 * and create returns an instance only if that parse succeeded. Each public setter changes the maps
 * through setTrackTag or setTrackTagValue and then calls saveToFile, which rebuilds the whole file
 * text from the maps with buildContent. Values are kept as they appear in the file, quotes
 * included, except comment and lyrics text, which is stored unquoted with its lines joined by
 * newlines.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Utils.FileUtils
import android.util.SparseArray
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

class CueManager private constructor(cuePath: String, encodingOnFail: String?) {

    private val cueFile: File = File(cuePath)
    /**
     * Lines up to and including the first FILE line, keyed by the text before the value; insertion
     * order is kept because buildContent writes them back in this order.
     */
    private val generalTags = LinkedHashMap<String, String>()
    private val newTrackTags = SparseArray<LinkedHashMap<String, String>>()  // добавленные теги
    private val oldTrackTags = SparseArray<LinkedHashMap<String, String>>()  // существующие теги

    private var parse = false

    /**
     * The default charset, or UTF-16 when detected, is tried first; encodingOnFail is used only if
     * that parse fails, and parse records the result that create checks.
     */
    init {
        try {
            if(cueFile.canRead()) {
                parse = parseFile(null)
                if(!parse && encodingOnFail != null) {
                    parse = parseFile(encodingOnFail)
                }
            }
        } catch(e: Exception) {
            AppLogger.logException("Error during parse cue file", e)
        }
    }

    /**
     * Returns true only when every line splits into a key and a value and a referenced FILE is
     * found on disk; with a null argument the charset is UTF-16 if detected, else the platform
     * default.
     */
    private fun parseFile(encodingOnFail: String?): Boolean {
        var inputReader: BufferedReader? = null
        try {
            inputReader = if (encodingOnFail != null) {
                BufferedReader(InputStreamReader(FileInputStream(cueFile),
                        encodingOnFail), 8192)
            } else if (PlaylistParser.isUtf16(cueFile)) {
                BufferedReader(InputStreamReader(FileInputStream(cueFile),
                        "UTF-16"), 8192)
            } else {
                BufferedReader(InputStreamReader(FileInputStream(cueFile)), 8192)
            }
            inputReader.let {
                var isGeneralTags = true

                var curTrackTags: LinkedHashMap<String, String>? = null
                // An empty file makes readLine return null here, so trim throws and the catch
                // reports failure.
                var curKey: String? = it.readLine().trim()

                while (curKey != null) {
                    // ключ — всё до значения в кавычках, иначе всё до последнего слова
                    val space = curKey.indexOf(" \"").let {
                        // `TITLE "Intro"` splits at the quote into TITLE and "Intro"; `INDEX 01
                        // 00:00:00` has no quote, so it splits at the last space into INDEX 01 and
                        // 00:00:00.
                        if (it != -1) it else curKey.lastIndexOf(" ")
                    }
                    // A line without any space, including a blank line, fails the whole parse.
                    if (space == -1) return false
                    curKey.substring(0, space).trim().run {
                        curKey.substring(space).trim().let {
                            if (it.isNotEmpty()) {
                                if (isGeneralTags) {
                                    generalTags[this] = it

                                    // The first FILE line ends the album section; it is itself
                                    // stored as a general tag, while later FILE lines go to the
                                    // current track.
                                    if (this.startsWith("FILE")) {
                                        isGeneralTags = false
                                    }
                                } else if (this.startsWith("TRACK")) {
                                    val indexSpace = this.lastIndexOf(" ").let {
                                        if (it != -1) it else return false
                                    }
                                    // For TRACK 01 AUDIO the key is TRACK 01, so index is 1; a
                                    // non-numeric last word throws and fails the parse.
                                    val index = this.substring(indexSpace + 1, this.length).toInt()

                                    // The TRACK line goes into the new-tags map so that
                                    // buildContent writes it before the track's existing lines;
                                    // all other lines of the track go to oldTrackTags.
                                    newTrackTags.put(index, LinkedHashMap<String, String>().apply {
                                        this[this@run] = it
                                    })

                                    curTrackTags = LinkedHashMap()
                                    oldTrackTags.put(index, curTrackTags)
                                } else {
                                    // Repeated REM COMMENT or REM LYRICS lines of one track are
                                    // merged into one value, one line each, without quotes. A tag
                                    // line after FILE but before any TRACK leaves curTrackTags
                                    // null, so the !! throws and the parse fails.
                                    if (this.isCommentOrLyricsKey()) {
                                        if (curTrackTags!!.containsKey(this)) {
                                            curTrackTags!![this] = curTrackTags!![this] + "\n" + (unquote(it) ?: "")
                                        } else {
                                            curTrackTags!![this] = unquote(it) ?: ""
                                        }
                                    } else {
                                        curTrackTags!![this] = it
                                    }
                                }
                            }
                        }
                    }
                    curKey = it.readLine()?.trim()
                }
                // If no referenced audio file is found, the maps are emptied, so a retry with
                // encodingOnFail starts from empty maps.
                return if (hasValidFileReferences()) {
                    true
                } else {
                    clearAll()
                    false
                }
            }
        } catch(e: Exception) {
            AppLogger.logException("Error during parse cue file", e)
            return false
        } finally {
            try {
                inputReader?.close()
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Unlike the other track getters, this has no album-level fallback. trackNumber must be a
     * parsed track, because SparseArray returns null for an unknown key and the map access then
     * throws.
     */
    fun getTrackTitle(trackNumber: Int): String? {
        return oldTrackTags[trackNumber][TITLE]?.let { unquote(it) }
    }

    fun getTitle(): String? {
        return generalTags[TITLE]?.let { unquote(it) }
    }

    fun getTrackPerformer(trackNumber: Int): String? {
        return getTrackTag(trackNumber, PERFORMER)
    }

    fun getTrackComment(trackNumber: Int): String? {
        return getTrackTag(trackNumber, COMMENT)
    }

    fun getTrackDate(trackNumber: Int): String? {
        return getTrackTag(trackNumber, DATE)
    }

    fun getTrackGenre(trackNumber: Int): String? {
        return getTrackTag(trackNumber, GENRE)
    }

    fun getTrackLyrics(trackNumber: Int): String? {
        return getTrackTag(trackNumber, LYRICS)
    }

    private fun getTrackTag(trackNumber: Int, key: String): String? {
        // A track's own tag wins over the album tag; an empty or quotes-only value reads as null.
        return (oldTrackTags[trackNumber][key] ?: generalTags[key])?.let { unquote(it) }
    }

    /**
     * Each value replaces the stored one, and an empty string deletes the tag. album sets the
     * album-wide TITLE, and the file is rewritten once at the end.
     */
    fun updateTrack(trackNumber: Int, title: String, artist: String, album: String,
                    genre: String, comment: String, year: String) {
        setGenreTag(trackNumber, genre)
        setTitleTag(trackNumber, title)
        setPerformerTag(trackNumber, artist)
        setTitle(album)
        setTrackComment(trackNumber, comment)
        setDateTag(trackNumber, year)
        saveToFile()
    }

    fun setTrackLyrics(trackNumber: Int, lyrics: String) {
        setLyricsTag(trackNumber, lyrics)
        saveToFile()
    }

    /**
     * An unchanged value returns early, since getTrackTag gives the unquoted text. Example: the
     * album has REM GENRE "Rock" and tracks 1 and 2; setting Jazz on track 1 removes the album tag
     * and gives each track without its own GENRE a copy of "Rock", then overwrites track 1 with
     * "Jazz", so track 2 still reads Rock.
     */
    private fun setTrackTag(trackNumber: Int, newValue: String, key: String) {
        if (getTrackTag(trackNumber, key) == newValue) {
            return
        }
        val oldValue = generalTags[key]
        if (oldValue != null) {
            generalTags.remove(key)

            // перенос тегов из общих в частные
            for (i in 0 until newTrackTags.size()) {
                val track = newTrackTags.keyAt(i)
                if (!oldTrackTags[track].containsKey(key)) {
                    setTrackTagValue(track, key, oldValue)
                }
            }
        }
        // Comment and lyrics stay unquoted because addLine splits them by line and quotes each
        // line when writing.
        val value = if (!key.isCommentOrLyricsKey()) newValue.wrapQuotes() else newValue
        setTrackTagValue(trackNumber, key, value)
    }

    private fun setTrackComment(trackNumber: Int, newComment: String) {
        setTrackTag(trackNumber, newComment, COMMENT)
    }

    /**
     * This goes straight to setTrackTagValue, so an album-level TITLE is neither compared nor
     * moved; it stays the album title.
     */
    private fun setTitleTag(trackNumber: Int, newTitle: String) {
        setTrackTagValue(trackNumber, TITLE, newTitle.wrapQuotes())
    }

    private fun setTitle(title: String) {
        setGeneralTag(TITLE, title.wrapQuotes())
    }

    private fun setPerformerTag(trackNumber: Int, newPerformer: String) {
        setTrackTag(trackNumber, newPerformer, PERFORMER)
    }

    private fun setGenreTag(trackNumber: Int, newGenre: String) {
        setTrackTag(trackNumber, newGenre, GENRE)
    }

    private fun setDateTag(trackNumber: Int, newDate: String) {
        setTrackTag(trackNumber, newDate, DATE)
    }

    private fun setLyricsTag(trackNumber: Int, newLyrics: String) {
        setTrackTag(trackNumber, newLyrics, LYRICS)
    }

    private fun setGeneralTag(key: String, value: String) {
        if (value.trimQuotes().isBlank()) {
            generalTags.remove(key)
        } else {
            generalTags[key] = value
        }
    }

    private fun setTrackTagValue(trackNumber: Int, key: String, value: String) {
        // A value that is empty or only quotes deletes the tag, also a copy that setTrackTag has
        // just moved here from the general tags.
        if (value.trimQuotes().isBlank()) {
            oldTrackTags[trackNumber].remove(key)
            newTrackTags[trackNumber].remove(key)
        } else if (oldTrackTags[trackNumber].containsKey(key)) {
            oldTrackTags[trackNumber][key] = value
        } else {
            newTrackTags[trackNumber][key] = value
        }
    }

    private fun String.isCommentOrLyricsKey() =
            this.startsWith(COMMENT) || this.startsWith(LYRICS)

    private fun String.trimQuotes() = this.trim{ it == '"' }

    /**
     * A quote is added only on a side that lacks one: Rock becomes "Rock", and an empty string
     * becomes two quotes, which setTrackTagValue and setGeneralTag treat as blank and delete.
     */
    private fun String.wrapQuotes(): String {
        return "${if (this.firstOrNull() != '"') "\"" else ""}${this}${if(this.lastOrNull() != '"') "\"" else ""}"
    }

    private fun unquote(str: String): String? = str.trimQuotes().let { if (it.isEmpty()) null else it }

    private fun clearAll() {
        generalTags.clear()
        newTrackTags.clear()
        oldTrackTags.clear()
    }

    /**
     * Needs a FILE tag and at least one track, and the file named by the album FILE line or by any
     * track's FILE line must be found in the CUE file's folder.
     */
    private fun hasValidFileReferences(): Boolean {
        if ((!generalTags.containsKey(FILE) || newTrackTags.size() == 0)) {
            return false
        }
        val folderPath = FileUtils.getParentPath(cueFile.path) ?: return false
        fun isFileExists(fileName: String?): Boolean {
            return fileName != null && PlaylistParser.findFile(folderPath, fileName) != null
        }
        if (isFileExists(PlaylistParser.parseFileName(generalTags[FILE]))) {
            return true
        }
        for (i in 0 until oldTrackTags.size()) {
            if (isFileExists(PlaylistParser.parseFileName(oldTrackTags.valueAt(i)[FILE]))) {
                return true
            }
        }
        return false
    }

    /**
     * Writes the album tags, then for each track its new tags, starting with the TRACK line,
     * before its existing ones, in the key order of newTrackTags.
     */
    private fun buildContent(): String {
        val newBuffer = StringBuilder()

        fun append(key: String, value: String, generalPart: Boolean) {
            // Track lines other than TRACK and FILE get two spaces of indent.
            if (!generalPart && (!key.startsWith(TRACK) && !key.startsWith(FILE))) {
                newBuffer.append("  ")
            }
            newBuffer.append("$key $value").appendln()
        }

        fun addLine(key: String, value: String, generalPart: Boolean) {
            if (!key.isCommentOrLyricsKey()) {
                append(key, value, generalPart)
            } else {
                // A lyrics value with two lines becomes two REM LYRICS lines, each quoted.
                value.split('\n').forEach {
                    append(key, it.wrapQuotes(), generalPart)
                }
            }
        }

        for ((key, value) in generalTags) {
            addLine(key, value, true)
        }
        for (i in 0 until newTrackTags.size()) {
            val trackNumber = newTrackTags.keyAt(i)
            for ((key, value) in newTrackTags[trackNumber]) {
                addLine(key, value, false)
            }
            for ((key, value) in oldTrackTags[trackNumber]) {
                addLine(key, value, false)
            }
        }
        return newBuffer.toString()
    }

    /**
     * Errors are only logged, so callers are not told whether the file was written. toByteArray
     * encodes the text as UTF-8, whatever charset it was read with.
     */
    private fun saveToFile() {
        try {
            val path = cueFile.path
            // When NeoFile finds a storage root for the path, the file is copied to a cache file,
            // overwritten there and copied back, and the cache copy is deleted; otherwise the file
            // is written directly.
            if (NeoFile.findStorageRoot(path) != null) {
                val neoSource = NeoFile.newInstance(File(path))
                val newCueFile = NeoFile.createCacheFile(FileUtils.getFileName(path))
                if (NeoFile.copyFileTo(neoSource, newCueFile)) {
                    FileOutputStream(newCueFile ?: cueFile).use {
                        it.write(buildContent().toByteArray())
                    }
                    val isRewrite = NeoFile.copyFile(newCueFile, neoSource)
                    newCueFile?.delete()
                    if (!isRewrite) {
                        throw IllegalStateException("Failed to copy file to Sdcard")
                    }
                } else {
                    throw IllegalStateException("Failed to copy file from Sdcard")
                }
            } else {
                FileOutputStream(cueFile).use {
                    it.write(buildContent().toByteArray())
                }
            }
        } catch (e: Exception) {
            AppLogger.logException("Error during save tag in cue file", e)
        }

    }

    companion object {
        private const val PERFORMER = "PERFORMER"
        private const val TITLE = "TITLE"
        private const val GENRE = "REM GENRE"
        private const val COMMENT = "REM COMMENT"
        private const val FILE = "FILE"
        private const val TRACK = "TRACK"
        private const val DATE = "REM DATE"
        private const val LYRICS = "REM LYRICS"

        /**
         * Returns null if neither reading succeeded. encodingOnFail defaults to the charset chosen
         * in preferences, else to PlaylistParser.defaultEncoding().
         */
        fun create(cuePath: String,
                   encodingOnFail: String =
                           PrefFragment.getCueEncoding(App.pref) ?: PlaylistParser.defaultEncoding()): CueManager? {
            val cueManager = CueManager(cuePath, encodingOnFail)
            if (cueManager.parse) {
                return cueManager
            } else {
                return null
            }

        }
    }

}
