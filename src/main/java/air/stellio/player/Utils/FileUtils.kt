/*
 * Holds path, extension and storage helpers for local audio files. Paths are built with joinPath
 * and reduced with getParentPath or getFileName, and file types are matched by suffix through
 * matchesAnyFormat against the fixed arrays. For a file on disk, findLocalAudio first looks for a
 * matching row in the playlist database and falls back to createLocalAudio, which reads the tags.
 * resolveCacheFolder and getBeginningFolder read or write app preferences and create folders as a
 * side effect.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.TagEncData
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.PlaylistParser
import air.stellio.player.Helpers.playlistDB

import android.os.Environment
import android.text.TextUtils

import java.io.File
import java.io.IOException

object FileUtils {
    val CACHE_FOLDER = "buffered_tracks"

    /**
     * Extensions include the leading dot, because matchesAnyFormat compares against "." plus the
     * extension.
     */
    private val MODULE_EXTENSIONS = arrayOf(".mo3", ".xm", ".mod", ".mo3", ".s3m", ".it", ".mtm", ".umx")
    private val IMAGE_EXTENSIONS = arrayOf(".jpg", ".jpeg", ".bmp", ".png")
    /**
     * Built once, on the first isAudioFile call, with both the MP4 and the Ogg extensions
     * included.
     */
    private val EXTENSIONS: Array<String> by lazy { getAudioExtensions(false, false) }

    fun isStorageMounted(): Boolean {
        // A read-only mount also counts as mounted, so callers must not assume the storage is
        // writable.
        val s = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == s || Environment.MEDIA_MOUNTED_READ_ONLY == s
    }

    // Collapses runs of '/' into one separator and drops a trailing one
    fun normalizeSeparators(origPath: String): String {
        // Compacts in place: nextInd trails cInd and marks where the next kept char goes. For
        // example, "a//b/" becomes "a/b", while a lone "/" stays "/" because of the nextInd > 1
        // guard.
        val cs = origPath.toCharArray()
        val size = cs.size
        var nextInd = 0
        var prevSlash = false
        for (cInd in 0 until size) {
            val c = cs[cInd]
            if (c == '/') {
                if (!prevSlash) {
                    prevSlash = true
                    cs[nextInd++] = File.separatorChar
                    continue
                }
            } else {
                prevSlash = false
                cs[nextInd++] = c
                continue
            }
        }
        if (prevSlash) {
            if (nextInd > 1) {
                nextInd--
            }
        }
        // Returns the original instance when nothing was removed.
        return if (nextInd != size) String(cs, 0, nextInd) else origPath
    }

    /**
     * The folder the app keeps its own files in, inside a card's app-specific files folder.
     */
    fun getAppFolderName(): String = "Stellio"

    /**
     * Gives "<downloads dir>/stellio_<folderName>", using the canonical path of the public
     * downloads folder when it resolves.
     */
    fun getDownloadFolderPath(folderName: String): String {
        return joinPath(getCanonicalPathOrAbsolute(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)),
                "stellio_$folderName")
    }

    fun getExtension(str: String): String? {
        val i = str.lastIndexOf('.')
        // Only the last dot counts, so "a.tar.gz" gives "gz", and "x." gives an empty string
        // rather than null.
        return if (i != -1) str.substring(i + 1) else null
    }

    fun getFileName(path: String): String {
        val i = path.lastIndexOf(File.separatorChar)
        return if (i >= 0) {
            path.substring(i + 1, path.length)
        } else {
            path
        }
    }

    /**
     * "/a/b" gives "/a", and "/a" gives "/" because the only separator is the root. "a/b" gives
     * "a", while "a" and any path ending in a separator give null.
     */
    fun getParentPath(path: String): String? {
        var prefixLength = 0
        val length = path.length
        val slash = File.separatorChar
        // A drive prefix such as "C:" is only looked for when the separator is a backslash.
        if (slash == '\\') {
            if (length > 2) {
                if (path[1] == ':') { // Windows
                    prefixLength = 2
                }
            }
        }
        var index = path.lastIndexOf(File.separatorChar)
        if (index == -1) {
            if (prefixLength <= 0) {
                return null
            }
            index = prefixLength
        }
        if (path[length - 1] == File.separatorChar) {
            return null
        }
        val firstSlash = path.indexOf(File.separatorChar)
        return if (firstSlash != index) {
            path.substring(0, index)
        } else {
            if (path[prefixLength] == File.separatorChar) {
                return path.substring(0, index + 1)
            } else {
                path.substring(0, index)
            }
        }
    }

    fun replaceEmptyWithUnknown(tag: String?): String {
        // Both null and "" become "<unknown>".
        return if (TextUtils.isEmpty(tag)) "<unknown>" else tag!!
    }

    fun hasShortExtension(absolutePath: String): Boolean {
        val extension = getExtension(absolutePath)
        // "song.flac" passes with 4 chars, and a path with no dot fails.
        return extension != null && extension.length < 5
    }

    fun isBlank(s: String?): Boolean {
        if (s == null) { return true }

        var i1 = 0
        var i2 = s.length - 1
        var first = false

        // Trims characters <= ' ' from both ends
        while (i1 <= i2) {
            // Scans forward until the first char above ' ', then switches to scanning backward
            // from the end.
            val index = if (!first) i1 else i2
            val match = s[index] <= ' '

            if (!first) {
                if (!match) {
                    first = true
                } else {
                    i1++
                }
            } else {
                if (!match) {
                    break
                } else {
                    i2--
                }
            }
        }

        // " \t " pushes i1 to 3, past i2 = 2, so the substring is empty and the result is true.
        return s.subSequence(i1, i2 + 1).toString().isEmpty()
    }

    fun isImageFile(path: String): Boolean {
        return matchesAnyFormat(path, IMAGE_EXTENSIONS)
    }

    fun isModuleFile(path: String): Boolean {
        return matchesAnyFormat(path, MODULE_EXTENSIONS)
    }

    fun isPlaylistFile(trackToTest: String): Boolean {
        return PlaylistParser.instance.isM3uFile(trackToTest) || PlaylistParser.instance.isPlsFile(trackToTest)
    }

    fun removeExtension(string: String): String {
        val endIndex = string.lastIndexOf('.')
        return if (endIndex != -1) string.substring(0, endIndex) else string
    }

    fun matchesAnyFormat(path: String, formats: Array<String>): Boolean {
        // When there is no dot, the null extension becomes ".null", which matches none of the
        // arrays here.
        val extension = "." + getExtension(path)
        return formats.any { it.equals(extension, ignoreCase = true) }
    }

    fun getCanonicalPathOrAbsolute(file: File): String {
        try {
            return file.canonicalPath
        } catch (e: IOException) {
            return file.absolutePath
        }
    }

    fun getAudioExtensions(excludeMp4: Boolean, excludeOgg: Boolean): Array<String> {
        val result = arrayListOf(".mp1", ".mp2", ".mp3", ".wav", ".aif", ".aiff", ".aifc", ".flac", ".alac",
                ".mus", ".kar", ".aac", ".m4a", ".m4b", ".wv", ".wvc", ".ape", ".mpc", ".mpp", ".mp+",
                ".opus", ".spx")

        // Module formats count as audio too, so every isModuleFile match is also an isAudioFile
        // match.
        result += MODULE_EXTENSIONS

        if (!excludeOgg) {
            result += ".ogg"
            result += ".oga"
        }

        if (!excludeMp4) {
            result += ".mp4"
        }

        return result.toTypedArray()
    }

    fun createLocalAudio(file: String): LocalAudio {
        val tagEncData = TagEncData.readTags(file)
        // The encoding is applied before any tag field is read, so the title fallback below sees
        // the decoded title.
        tagEncData.applyEncoding()
        return LocalAudio(
                tagEncData.album,
                tagEncData.artist,
                if (TextUtils.isEmpty(tagEncData.title)) replaceEmptyWithUnknown(getFileName(file)) else tagEncData.title!!,
                file,
                0,
                tagEncData.genre,
                tagEncData.duration,
                tagEncData.bitrate)
    }

    /**
     * A separator is added only if neither side already has one at the join point, so "a" and "b"
     * give "a/b", and "a/" and "b" also give "a/b".
     */
    fun joinPath(prefix: String, suffix: String): String {
        val hasSeparator = (prefix.isNotEmpty() && prefix[prefix.length - 1] == File.separatorChar) ||
                (suffix.isNotEmpty() && suffix[0] == File.separatorChar)

        return if (hasSeparator) {
            prefix + suffix
        } else {
            "$prefix${File.separatorChar}$suffix"
        }
    }

    fun isAudioFile(trackToTest: String): Boolean {
        return matchesAnyFormat(trackToTest, EXTENSIONS)
    }

    fun getBeginningFolder(makeNecessary: Boolean): String {
        val beginningFolder = PrefFragment.getBeginningFolder(App.pref)
        if (makeNecessary) {
            // The !! throws when the preference yields null, whether or not makeNecessary is set.
            File(beginningFolder!!).mkdirs()
        }
        return beginningFolder!!
    }

    fun findLocalAudio(file: File): LocalAudio {
        val filePathName = getCanonicalPathOrAbsolute(file)
        // Looks up the stored row by the canonical path, so the same file reached through a
        // symlink still matches.
        val cursor = playlistDB.db.query("alltracks", PlaylistDB.allColumns,
                "_data = ? ", arrayOf(filePathName), null, null, "_data")

        val localAudio = if (cursor.moveToFirst()) {
            // A row that fromCursor cannot turn into a LocalAudio falls back to reading the tags
            // from disk.
            LocalAudio.fromCursor(cursor) ?: createLocalAudio(filePathName)
        } else {
            createLocalAudio(getCanonicalPathOrAbsolute(file))
        }
        cursor.close()
        return localAudio
    }

    fun resolveCacheFolder(root: String, defaultCacheFolderName: String, keyPrefSaveCache: String): String {
        var cacheFolder = root
        var start = NeoFile.newInstance(cacheFolder)
        // The folder is created before the existence check, so a missing but creatable root is
        // kept.
        start.file.mkdirs()

        if (!start.exists()) {
            // The fallback path is saved under keyPrefSaveCache, so later calls receive it as
            // root.
            cacheFolder = FileUtils.getDownloadFolderPath(defaultCacheFolderName)
            File(cacheFolder).mkdirs()
            App.pref.edit().putString(keyPrefSaveCache, cacheFolder).apply()
        }

        return cacheFolder
    }
}
