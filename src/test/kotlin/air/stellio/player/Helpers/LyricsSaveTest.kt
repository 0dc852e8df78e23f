/*
 * Saves lyrics for a WAV made by writeWav and for a text file named .mp3, then reads them back
 * through new LyricsManager instances so each read goes to storage. The WAV keeps them in the file
 * with nothing in the database; the other file's lyrics end up only in the database, and
 * updateLyrics drops that copy.
 */
package air.stellio.player.Helpers

import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Tasks.writeWav
import air.stellio.player.Utils.LyricsManager
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** D3: lyrics saved into the track's file, or into the lyrics database when the file takes no tags. */
@RunWith(RobolectricTestRunner::class)
class LyricsSaveTest {

    @Test
    fun lyricsGoIntoTheFileOrElseTheDatabaseAndReadBack() {
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        val wav = writeWav(File(music, "song.wav"), 2)
        val audio = LocalAudio("Album", "Artist", "Song", wav.path)
        LyricsManager(audio).saveLyricsAll(lyrics = "first line\nsecond line")
        assertEquals("first line\nsecond line", LyricsManager(audio).loadLyrics()!!.lyrics)
        // The database stays empty because the file itself took the lyrics.
        assertNull(LyricsManager(audio).loadLyricsFromDb())

        val broken = File(music, "broken.mp3").apply { writeText("not audio") }
        val other = LocalAudio("Album", "Artist", "Other", broken.path)
        LyricsManager(other).saveLyricsAll(lyrics = "kept in the database")
        // loadLyrics gives null here while the database holds the text, so it does not fall back
        // to the database.
        assertNull(LyricsManager(other).loadLyrics())
        assertEquals("kept in the database", LyricsManager(other).loadLyricsFromDb()!!.lyrics)

        LyricsManager(other).updateLyrics()          // "refresh": the stored copy is dropped
        assertNull(LyricsManager(other).loadLyricsFromDb())
    }
}
