/*
 * Builds a small music tree of generated WAV files, tags some of them through the native bridge
 * and runs the media scan over it, then checks the library the scan leaves in the playlist
 * database. Each test writes files first, then puts the scanned folder into App.pref, then scans,
 * then reads the result back through PlaylistDB. The rescan test scans twice and changes files in
 * between, to show which files are read again. writeWav is shared and is also used by the controls
 * tests.
 */
package air.stellio.player.Tasks

import air.stellio.player.App
import air.stellio.player.Datas.main.LocalAudioCue
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

/** Writes a mono 16-bit PCM WAV of the given length (8 kHz, a quiet saw wave). */
fun writeWav(file: File, seconds: Int): File {
    // Creates any missing parent folders, so callers can pass nested paths such as
    // Rock/Album1/one.wav.
    file.parentFile!!.mkdirs()
    // One 16-bit mono sample every 1/8000 s, so 6 seconds give 48000 samples and 96000 data bytes.
    val samples = 8000 * seconds
    // WAV fields are little-endian while DataOutputStream writes big-endian, so each value is
    // byte-reversed first.
    fun DataOutputStream.le32(v: Int) = writeInt(Integer.reverseBytes(v))
    fun DataOutputStream.le16(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
    // The RIFF size counts everything after its own 8 bytes: 36 bytes of header plus the data, for
    // example 36 + 96000 for 6 s.
    DataOutputStream(FileOutputStream(file).buffered()).use { out ->
        out.writeBytes("RIFF"); out.le32(36 + samples * 2); out.writeBytes("WAVEfmt ")
        // The fmt chunk holds size 16, PCM format 1, one channel, 8000 Hz, 16000 bytes per second
        // (8000 × 2), 2 bytes per frame and 16 bits.
        out.le32(16); out.le16(1); out.le16(1); out.le32(8000); out.le32(16000); out.le16(2); out.le16(16)
        out.writeBytes("data"); out.le32(samples * 2)
        // A saw wave that rises from 0 to 3960 every 100 samples, far below the 16-bit peak of
        // 32767.
        for (i in 0 until samples) out.le16((i % 100) * 40)
    }
    return file
}

/** Tags a file the way the program writes them (title, artist, album, genre, comment, year, track). */
private fun tag(file: File, title: String, artist: String, album: String, genre: String, track: Int = 0) =
    assert(MainActivity.nativeBridge.writeTags(file.path, title, artist, album, genre, null, 2001, track))

/** C1 and C8: the media scan turns a folder tree into the library's tracks, albums, artists, genres and folders. */
@RunWith(RobolectricTestRunner::class)
class LibraryScanTest {

    @Test
    fun scanBuildsTracksAlbumsArtistsGenresAndFolders() {
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        // The featured artist in the artist tag is expected to move into the title, which leaves
        // Band as the artist.
        tag(writeWav(File(music, "Rock/Album1/one.wav"), 6), "First", "Band ft. Guest", "Album1", "Rock", 1)
        tag(writeWav(File(music, "Rock/Album1/two.wav"), 6), "Second", "Band", "Album1", "Rock", 2)
        tag(writeWav(File(music, "Jazz/three.wav"), 6), "Third", "Other", "Album2", "Jazz")
        writeWav(File(music, "Jazz/short.wav"), 2)                 // under the 5 s threshold
        writeWav(File(music, ".hidden/four.wav"), 6)               // hidden folder
        writeWav(File(music, "Quiet/five.wav"), 6)
        // The .nomedia marker makes the scan leave out Quiet, so five.wav is no track and Quiet is
        // no folder.
        File(music, "Quiet/.nomedia").createNewFile()
        // A cue sheet splitting one file into two tracks; the whole file is then no track of its own.
        writeWav(File(music, "Live/live.wav"), 8)
        // The FILE name is upper case while the file on disk is live.wav, so the sheet must still
        // resolve to it. The second track has its own PERFORMER; the first falls back to the
        // sheet's Live Band.
        File(music, "Live/live.cue").writeText("REM GENRE \"Live\"\nPERFORMER \"Live Band\"\nTITLE \"Live Album\"\nFILE \"LIVE.WAV\" WAVE\n" +
                "  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n" +
                "  TRACK 02 AUDIO\n    TITLE \"Song\"\n    PERFORMER \"Guest\"\n    INDEX 00 00:02:00\n    INDEX 01 00:03:37\n")
        // Only folders listed in music_folders are scanned. skipshorttime_pos 1 is what puts the 2
        // s file under the length limit while the 6 s files pass.
        App.pref.edit().putStringSet("music_folders", setOf(music.path)).putInt("skipshorttime_pos", 1).commit()
        // A library from an earlier scan, holding a file that is gone since.
        playlistDB.insertTrack(File(music, "gone.wav").path, music.path, null, null, null, "Gone", 6, 0, 0, 0)

        MediaScanner(true).runScanSafely()

        // Tracks are keyed by title, so the set below proves which files became tracks. It also
        // proves that gone.wav, short.wav, the hidden and .nomedia files and live.wav itself did
        // not.
        val tracks = PlaylistDB.loadAllTracks().associateBy { it.title }
        assertEquals(setOf("First ft. Guest", "Second", "Third", "Intro", "Song"), tracks.keys)
        val first = tracks.getValue("First ft. Guest")
        // In these assertions the genre is read back through the composer field.
        assertEquals(listOf("Band", "Album1", "Rock", 6), listOf(first.artistName, first.albumName, first.composer, first.length))
        assertEquals(setOf("Album1", "Album2", "Live Album"), tracks.values.map { it.albumName }.toSet())
        assertEquals(setOf("Band", "Other", "Live Band", "Guest"), tracks.values.map { it.artistName }.toSet())
        assertEquals(setOf("Rock", "Jazz", "Live"), tracks.values.map { it.composer }.toSet())
        val song = tracks.getValue("Song") as LocalAudioCue
        // Song is the second TRACK of the sheet, hence track number 2.
        assertEquals(listOf(3, 0, 2), listOf(song.playCount, song.rating, song.trackNumber))
        assertEquals(3, (tracks.getValue("Intro") as LocalAudioCue).rating)

        val folders = playlistDB.getChildFolders(music.path, false)
        // Rock holds no tracks of its own, so its only child shows as the joined path Rock/Album1.
        // Jazz counts 1 because short.wav was skipped, and Live counts the two cue tracks.
        assertEquals(listOf("Jazz" to 1, "Live" to 2, "Rock/Album1" to 2), folders.map { it.name to it.trackCount })
    }

    @Test
    fun riffInfoTagsAreReadWithoutTheirNul() {
        val file = writeWav(File(App.instance.cacheDir, "dew.wav"), 6)
        // A RIFF INFO INAM entry; the xxxx placeholder is overwritten with the little-endian
        // length 4, which covers Dew plus its ending NUL.
        val info = "INAMxxxxDew\u0000".toByteArray().also { it[4] = 4; it[5] = 0; it[6] = 0; it[7] = 0 }
        // The LIST size is the 12-byte entry plus the 4-byte INFO id, 16 in all.
        file.appendBytes("LIST".toByteArray() + byteArrayOf((info.size + 4).toByte(), 0, 0, 0) + "INFO".toByteArray() + info)
        // The RIFF size at offset 4 is rewritten as the file length minus 8, so the header covers
        // the appended LIST chunk.
        java.io.RandomAccessFile(file, "rw").use { it.seek(4); it.writeInt(Integer.reverseBytes(file.length().toInt() - 8)) }
        // The title must come back as Dew, without the NUL that ends it in the file.
        assertEquals("Dew", air.stellio.player.Datas.TagEncData.readTags(file.path).title)
    }

    @Test
    fun rescanReadsOnlyNewOrChangedFilesDropsDeletedOnesAndRebuildsCueTracks() {
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        val kept = writeWav(File(music, "a/kept.wav"), 6).also { tag(it, "Kept", "A", "X", "G") }
        val changed = writeWav(File(music, "a/changed.wav"), 6).also { tag(it, "Before", "A", "X", "G") }
        val removed = writeWav(File(music, "a/removed.wav"), 6)
        writeWav(File(music, "b/live.wav"), 6)
        File(music, "b/live.cue").writeText("FILE \"live.wav\" WAVE\nTRACK 01 AUDIO\nTITLE \"One\"\nINDEX 01 00:00:00\n" +
                "TRACK 02 AUDIO\nTITLE \"Two\"\nINDEX 01 00:02:00\n")
        App.pref.edit().putStringSet("music_folders", setOf(music.path)).commit()
        playlistDB.insertTrack(File(music, "old.wav").path, music.path, null, null, null, "Old", 6, 0, 0, 0)
        // The first scan fills the library; the cue sheet gives One and Two, and live.wav is no
        // track of its own.
        MediaScanner(true).runScanSafely()

        // A tag changed behind the library's back is not seen while the file's time is the same.
        tag(kept, "Kept2", "A", "X", "G")
        tag(changed, "After", "A", "X", "G")
        // Moving the file time forward by 5 s makes changed.wav count as changed, so its new title
        // After is read.
        changed.setLastModified(changed.lastModified() + 5000)
        removed.delete()
        // Sets kept.wav's stored time, in seconds, to its current file time. The rescan then
        // treats the file as unchanged and keeps the old title Kept, although the tag now says
        // Kept2.
        playlistDB.db.execSQL("UPDATE alltracks SET date_added = ? WHERE _data = ?", arrayOf(kept.lastModified() / 1000, kept.path))
        MediaScanner(true).runScanSafely()

        // removed.wav and old.wav are gone, and the cue tracks are still there after the rebuild.
        assertEquals(listOf("After", "Kept", "One", "Two"), PlaylistDB.loadAllTracks().map { it.title }.sorted())
    }
}
