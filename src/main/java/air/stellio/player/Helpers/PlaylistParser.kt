package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudioExtendedCue
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.MainActivity
import air.stellio.player.Utils.FileUtils
import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset

/**
 * Reads playlist files: m3u/m3u8 and pls lists of paths, and cue sheets that split one audio file
 * into tracks. Relative entries are resolved against baseDir, or the playlist's own folder when it
 * is null.
 */
object PlaylistParser {

    class ParseException(message: String) : Exception(message)

    val instance: PlaylistParser
        get() = this

    val defaultCharset: String
        get() = Charset.defaultCharset().name()

    /**
     * The charset cue sheets that fail to parse as UTF-16 or the default charset are retried with.
     */
    fun defaultEncoding(): String = "windows-1251"

    fun isM3uFile(path: String): Boolean = path.endsWith(".m3u", true) || path.endsWith(".m3u8", true)

    fun isPlsFile(path: String): Boolean = path.endsWith(".pls", true)

    fun isCueFile(path: String): Boolean = path.endsWith(".cue", true)

    /**
     * A file starting with a UTF-16 byte order mark.
     */
    fun isUtf16(file: File): Boolean = FileInputStream(file).use {
        val b0 = it.read()
        val b1 = it.read()
        (b0 == 0xFE && b1 == 0xFF) || (b0 == 0xFF && b1 == 0xFE)
    }

    /**
     * The name inside a FILE entry: `FILE "a b.flac" WAVE` gives `a b.flac`.
     */
    fun parseFileName(fileEntry: String?): String? {
        if (fileEntry == null) return null
        val start = fileEntry.indexOf('"')
        val end = fileEntry.lastIndexOf('"')
        val name = if (start != -1 && end > start) {
            fileEntry.substring(start + 1, end)
        } else {
            fileEntry.trim().substringBeforeLast(' ').trim()
        }
        return name.ifEmpty { null }
    }

    /**
     * Finds name in folder, first exactly, then ignoring case (sheets written on Windows).
     */
    fun findFile(folder: String, name: String): File? {
        val file = File(name).let { if (it.isAbsolute) it else File(folder, name) }
        if (file.exists()) return file
        return file.parentFile?.listFiles()?.firstOrNull { it.name.equals(file.name, true) }
    }

    /**
     * Opens a playlist file picked in the folder browser, read with the charset set in settings.
     */
    fun parseFile(file: File, context: Context): List<LocalAudio> {
        val charset = PrefFragment.getEncoding(App.pref)
        return try {
            parse(file, null, charset ?: defaultCharset)
        } catch (e: ParseException) {
            AppLogger.logException("playlist: can't parse " + file.path, e)
            ArrayList()
        }
    }

    fun parse(file: File, baseDir: File?, charset: String): List<LocalAudio> {
        val folder = (baseDir ?: file.absoluteFile.parentFile ?: File("/")).path
        val lines = readLines(file, charset)
        return when {
            isCueFile(file.path) -> parseCue(file, folder, lines)
            isPlsFile(file.path) -> lines.filter { it.startsWith("File", true) && it.contains('=') }
                    .mapNotNull { toAudio(folder, it.substringAfter('=').trim()) }
            else -> lines.filter { it.isNotEmpty() && !it.startsWith("#") }
                    .mapNotNull { toAudio(folder, it) }
        }
    }

    private fun readLines(file: File, charset: String): List<String> {
        if (!file.canRead()) throw ParseException("can't read " + file.path)
        val cs = if (isUtf16(file)) Charsets.UTF_16 else Charset.forName(charset)
        return file.readLines(cs).map { it.trim().trimStart('\uFEFF') }
    }

    private fun toAudio(folder: String, entry: String): LocalAudio? {
        val path = entry.removePrefix("file://")
        val file = findFile(folder, path) ?: return null
        val title = FileUtils.getFileName(file.path).substringBeforeLast('.')
        return LocalAudio(null, null, title, file.path)
    }

    private class CueTrack(val number: Int) {
        var title: String? = null
        var performer: String? = null
        var start = 0
        var file: File? = null
    }

    /**
     * Each TRACK of the sheet becomes one audio spanning from its INDEX 01 to the next track's in
     * the same file (to the end of the file for the last one). Times are in seconds; the total time
     * is the length of the whole file.
     */
    private fun parseCue(cueFile: File, folder: String, lines: List<String>): List<LocalAudio> {
        var album: String? = null
        var albumPerformer: String? = null
        var genre: String? = null
        var year = 0
        var currentFile: File? = null
        val tracks = ArrayList<CueTrack>()
        for (line in lines) {
            val key = line.substringBefore(' ').uppercase()
            val value = unquote(line.substringAfter(' ', ""))
            val track = tracks.lastOrNull()
            when {
                key == "FILE" -> currentFile = parseFileName(line.substringAfter(' '))?.let { findFile(folder, it) }
                key == "TRACK" -> tracks.add(CueTrack(value.substringBefore(' ').toIntOrNull()
                        ?: throw ParseException("bad TRACK line: $line")).also { it.file = currentFile })
                key == "TITLE" -> if (track == null) album = value else track.title = value
                key == "PERFORMER" -> if (track == null) albumPerformer = value else track.performer = value
                key == "INDEX" && track != null && value.startsWith("01 ") -> track.start = parseTime(value.substring(3).trim())
                line.startsWith("REM GENRE", true) -> genre = unquote(line.substring(9))
                line.startsWith("REM DATE", true) -> year = line.substring(8).trim().take(4).toIntOrNull() ?: 0
            }
        }
        if (tracks.isEmpty()) throw ParseException("no tracks in " + cueFile.path)
        val lastModified = (cueFile.lastModified() / 1000).toInt()
        // The length (seconds) and bitrate of each referenced audio file, read once per file.
        val fileInfo = HashMap<File, IntArray>()
        return tracks.mapIndexedNotNull { i, track ->
            val file = track.file ?: return@mapIndexedNotNull null
            val info = fileInfo.getOrPut(file) { MainActivity.nativeBridge.getFileInfo(file.path) }
            val next = tracks.getOrNull(i + 1)?.takeIf { it.file == file }
            // The last track of a file ends with the file: its end stays 0 and the file length is
            // kept as the total time.
            val end = next?.start ?: 0
            LocalAudioExtendedCue(album, track.performer ?: albumPerformer,
                    track.title ?: FileUtils.getFileName(file.path), file.path, 0, genre,
                    info[2], info[3], track.start, end, track.number,
                    lastModified, year)
        }
    }

    private fun unquote(s: String) = s.trim().trim('"')

    /**
     * mm:ss:ff, frames being 1/75 s, to whole seconds.
     */
    private fun parseTime(time: String): Int {
        val parts = time.split(':').map { it.trim().toIntOrNull() ?: throw ParseException("bad time: $time") }
        if (parts.size != 3) throw ParseException("bad time: $time")
        return parts[0] * 60 + parts[1]
    }
}
