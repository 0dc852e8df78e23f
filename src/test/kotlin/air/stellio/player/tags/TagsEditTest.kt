/*
 * Edits tags through TagsDialog on WAV tracks from libraryTrack and checks the results in the
 * files, through nativeBridge.readTags, and in PlaylistDB. It also covers a file tagged only in a
 * RIFF INFO chunk, editing several tracks at once, a file whose tags cannot be read, and clearing
 * fields of a cue-sheet track through CueManager. Saving runs in the background, so each test
 * waits until MediaScanner has stopped scanning and the dialog is being removed.
 */
package air.stellio.player.tags

import air.stellio.player.Dialogs.TagsDialog
import air.stellio.player.Helpers.CueManager
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Tasks.writeWav
import air.stellio.player.host.ExternalAndTagsHost
import air.stellio.player.host.ExternalAndTagsHost.libraryTrack
import air.stellio.player.host.ExternalAndTagsHost.waitFor
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** D1: the tags dialog changes what is stored in WAV files and in the library. */
@RunWith(RobolectricTestRunner::class)
class TagsEditTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() = ExternalAndTagsHost.endBoundService()

    @Test
    fun savedTagsReachTheFileAndTheLibrary() {
        val activity = ExternalAndTagsHost.startMainActivity()
        val audio = libraryTrack("song")
        val dialog = TagsDialog.newInstance(audio, 0, false, 0, true, null)
        dialog.show(activity.supportFragmentManager, "tags")
        idle()
        val root = dialog.requireView()
        val title = root.findViewById<EditText>(R.id.editTitle)
        // The fields are filled asynchronously from the file. The track starts with the title
        // "Old" and the year 2001.
        assertTrue(waitFor { title.text.toString() == "Old" })
        assertEquals("2001", root.findViewById<EditText>(R.id.editYear).text.toString())
        title.setText("New Title")
        root.findViewById<EditText>(R.id.editArtist).setText("New Artist")
        // the list that opened the dialog puts the track it hands back in place of the old one
        var handedBack: LocalAudio? = null
        // single() requires exactly one track to be handed back.
        dialog.resultCallback = { _, audios -> handedBack = audios.single() as LocalAudio }
        root.findViewById<View>(R.id.buttonSave).performClick()
        waitFor { !MediaScanner.isScanning && dialog.isRemoving }
        // The handed-back track has the new title and keeps bitrate 320 and year 2001.
        assertEquals(listOf("New Title", 320, 2001), handedBack!!.let { listOf(it.title, it.bitrate, it.albumYear) })

        val tags = MainActivity.nativeBridge.readTags(audio.getUrl())!!
        assertEquals(listOf("New Title", "New Artist", "Album", "Rock", 2001, 1),
                listOf(tags.title, tags.artist, tags.album, tags.composer, tags.year, tags.trackNumber))
        // The library row for the same path must show the new values too.
        val row = PlaylistDB.loadAllTracks().single { it.getUrl() == audio.getUrl() }
        assertEquals(listOf("New Title", "New Artist", "Album"), listOf(row.title, row.artistName, row.albumName))
    }

    /**
     * Builds a RIFF chunk: a 4-byte id, the body's size as a little-endian int, the body, and one
     * pad byte when the size is odd. The size excludes the pad. Example: "Artist\0" is 7 bytes,
     * giving 4+4+7+1 = 16 bytes.
     */
    private fun chunk(id: String, body: ByteArray) = id.toByteArray() +
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size).array() + body + ByteArray(body.size % 2)

    @Test
    fun aFileTaggedInItsInfoChunkAloneShowsTheEditedTagsWhenOpenedAgain() {
        val activity = ExternalAndTagsHost.startMainActivity()
        val audio = libraryTrack("info")
        // as other programs tag WAV files: a RIFF INFO chunk, no ID3 chunk
        val wav = writeWav(File(audio.getUrl()), 2)
        // Each field's text ends with a NUL byte. "Old\0" is 4 bytes and gets no pad.
        val fields = listOf("INAM" to "Old", "IART" to "Artist").map { (id, text) -> chunk(id, (text + "\u0000").toByteArray()) }
        // The LIST body is "INFO" followed by the field chunks joined in order, appended after the
        // existing data.
        wav.appendBytes(chunk("LIST", "INFO".toByteArray() + fields.reduce(ByteArray::plus)))
        // The RIFF size at offset 4 must be the file length minus 8 (the id and the size field),
        // in little-endian order. writeInt writes big-endian, hence reverseBytes; a 1000-byte file
        // stores 992.
        RandomAccessFile(wav, "rw").use { it.seek(4); it.writeInt(Integer.reverseBytes(wav.length().toInt() - 8)) }
        fun open() = TagsDialog.newInstance(audio, 0, false, 0, true, null).apply { show(activity.supportFragmentManager, "tags"); idle() }
        val dialog = open()
        val title = dialog.requireView().findViewById<EditText>(R.id.editTitle)
        assertTrue(waitFor { title.text.toString() == "Old" })
        title.setText("New Title")
        dialog.requireView().findViewById<View>(R.id.buttonSave).performClick()
        waitFor { !MediaScanner.isScanning && dialog.isRemoving }
        // A second dialog reads the file again and must show the saved title and the untouched
        // INFO artist.
        val again = open().requireView()
        assertTrue(waitFor { again.findViewById<EditText>(R.id.editTitle).text.toString() == "New Title" })
        assertEquals("Artist", again.findViewById<EditText>(R.id.editArtist).text.toString())
    }

    @Test
    fun editingSeveralTracksChangesOnlyTheEditedFieldInEach() {
        val activity = ExternalAndTagsHost.startMainActivity()
        // By the final assertions, these tracks have the titles One and Two and the track numbers
        // 1 and 2.
        val tracks = listOf(libraryTrack("one", "One", 1), libraryTrack("two", "Two", 2))
        val dialog = TagsDialog.newInstance(ArrayList<AbsAudio>(tracks), arrayListOf(0, 1))
        dialog.show(activity.supportFragmentManager, "tags")
        idle()
        val root = dialog.requireView()
        val artist = root.findViewById<EditText>(R.id.editArtist)
        // The field shows "Artist" because both tracks share that value.
        assertTrue(waitFor { artist.text.toString() == "Artist" })
        assertEquals("Album", root.findViewById<EditText>(R.id.editAlbum).text.toString())
        artist.setText("Both")
        root.findViewById<View>(R.id.buttonSave).performClick()
        waitFor { !MediaScanner.isScanning && dialog.isRemoving }
        val tags = tracks.map { MainActivity.nativeBridge.readTags(it.getUrl())!! }
        // Fields that were not edited keep each track's own value.
        assertEquals(listOf("One" to 1, "Two" to 2), tags.map { it.title to it.trackNumber })
        assertEquals(listOf("Both", "Both"), tags.map { it.artist })
        assertEquals(listOf("Album", "Album"), tags.map { it.album })
    }

    @Test
    fun aTrackWhoseFileTagsCannotBeReadShowsTheLibrarysValues() {
        val activity = ExternalAndTagsHost.startMainActivity()
        val audio = libraryTrack("unread")
        // Overwriting the file with plain text leaves its tags unreadable, so the dialog must fall
        // back to the library's values.
        File(audio.getUrl()).writeText("no audio")
        val dialog = TagsDialog.newInstance(audio, 0, false, 0, true, null)
        dialog.show(activity.supportFragmentManager, "tags")
        idle()
        val root = dialog.requireView()
        assertTrue(waitFor { root.findViewById<EditText>(R.id.editTitle).text.toString() == "Old" })
        assertEquals(listOf("Artist", "Album", "2001"), listOf(R.id.editArtist, R.id.editAlbumOneTrack, R.id.editYear)
                .map { root.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun cueTrackFieldsClearedInTheDialogLeaveTheSheetAndTheOtherTracks() {
        ExternalAndTagsHost.startMainActivity()
        // writeWav returns the written file, and its folder also holds the cue sheet.
        val folder = writeWav(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "cue/live.wav"), 2).parent
        val sheet = File(folder, "live.cue")
        // an empty comment line, as some rippers write it
        sheet.writeText("REM GENRE \"Live\"\nFILE \"live.wav\" WAVE\nTRACK 01 AUDIO\nTITLE \"One\"\nREM COMMENT \"\"\n" +
                "INDEX 01 00:00:00\nTRACK 02 AUDIO\nTITLE \"Two\"\nINDEX 01 00:01:00\n")
        // Track 1 is updated with its title and blank values for the other fields. The sheet is
        // then read again from disk.
        CueManager.create(sheet.path)!!.updateTrack(1, "One", "", "", "", "", "")
        val cue = CueManager.create(sheet.path)!!
        // Only track 1's genre is cleared, and track 2 still reads "Live" from the sheet.
        assertEquals(listOf(null, "Live"), listOf(cue.getTrackGenre(1), cue.getTrackGenre(2)))
        assertNull(cue.getTrackComment(1))
    }
}
