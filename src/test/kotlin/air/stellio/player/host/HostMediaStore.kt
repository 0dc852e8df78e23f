/*
 * Answers MediaStore audio queries from the files on disk rather than from an index. Each query
 * walks the root folder again, reads every audio file's tags with jaudiotagger and returns one row
 * per file in a MatrixCursor laid out by the requested projection. Nothing is cached between
 * queries, so a file written after the provider is registered shows up in the next query. Inserts,
 * deletes and updates change nothing and report nothing done, so the rows only ever follow what
 * lies on disk.
 */
package air.stellio.player.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import java.io.File

/**
 * The host's media store: what Android's media scanner indexes, here the audio files under the
 * folder given, answered for MediaStore.Audio.Media queries (all rows; the selection is ignored).
 */
class HostMediaStore(private val root: File) : ContentProvider() {
    override fun onCreate() = true

    /**
     * The sort argument is not applied either: rows come in the order the top-down walk visits the
     * files.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // With no projection the cursor has only the file path column.
        val columns = projection ?: arrayOf(MediaStore.Audio.Media.DATA)
        val cursor = MatrixCursor(columns)
        // A URI outside the external audio table gets an empty cursor that still has the requested
        // columns.
        if (!uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) return cursor
        // The extension check is case-insensitive, so "Song.WAV" is listed as well as "song.wav".
        root.walkTopDown().filter { it.isFile && it.extension.lowercase() in setOf("wav", "mp3", "flac", "ogg", "m4a") }.forEach { file ->
            val audio = runCatching { AudioFileIO.read(file) }.getOrNull()
            val tag = audio?.tag
            // A tag read that throws, a missing tag and an empty value all give null, so each
            // column falls back on its own default.
            fun field(key: FieldKey) = runCatching { tag?.getFirst(key) }.getOrNull()?.takeIf { it.isNotEmpty() }
            // DATE_ADDED is in seconds (1 700 000 000 123 ms gives 1 700 000 000), and DURATION
            // turns the header's seconds into milliseconds (6 s gives 6000).
            val values = mapOf(
                    MediaStore.Audio.Media.DATA to file.absolutePath,
                    MediaStore.Audio.Media.TITLE to (field(FieldKey.TITLE) ?: file.nameWithoutExtension),
                    MediaStore.Audio.Media.ARTIST to field(FieldKey.ARTIST),
                    MediaStore.Audio.Media.ALBUM to field(FieldKey.ALBUM),
                    MediaStore.Audio.Media.TRACK to (field(FieldKey.TRACK)?.toIntOrNull() ?: 0),
                    MediaStore.Audio.Media.DATE_ADDED to file.lastModified() / 1000,
                    MediaStore.Audio.Media.DURATION to (audio?.audioHeader?.trackLength ?: 0) * 1000L,
                    MediaStore.Audio.Media.SIZE to file.length(),
                    MediaStore.Audio.Media.IS_MUSIC to 1)
            // A requested column missing from the map gets null in its cell.
            cursor.addRow(columns.map { values[it] })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
