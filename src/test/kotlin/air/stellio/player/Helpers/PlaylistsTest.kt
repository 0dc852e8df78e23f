/*
 * Creates, renames, reorders, appends to and deletes a playlist through PlaylistRepository and
 * playlistDB, reading each result back as the library would, through a LocalState's audio list. A
 * second test writes m3u and pls files beside real files and checks which entries become tracks
 * and in which order, including a list written in the charset chosen in the settings.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.menu.LocalSection
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** C9: playlists made, renamed, reordered and deleted in the library, and playlist files opened. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {

    private fun titles(state: LocalState) = state.currentAudioList.items.map { it.title }

    @Test
    fun createRenameReorderAndDeleteAPlaylist() {
        // These paths need not exist, since only titles are compared.
        val tracks = listOf("a", "b", "c").map { LocalAudio("Album", "Artist", it, "/music/$it.wav") }
        val repository = PlaylistRepository()
        // blockingFirst waits for the first emission; the state's path holds the new playlist id
        // as text.
        val state = repository.createPlaylist("Road Mix", tracks as List<AbsAudio>).blockingFirst() as LocalState
        val id = state.path!!.toLong()
        // The check is true for the taken name written in another case.
        assertTrue(repository.checkPlaylistName("road mix").blockingFirst())
        assertEquals(listOf("a", "b", "c"), titles(state))

        playlistDB.renamePlaylist(id, "Evening")
        assertFalse(playlistDB.playlistExists("Road Mix"))
        // A new state built from the id alone, so its items come from the database and not from
        // the state returned on creation.
        val renamed = LocalState(LocalSection.DEFAULT.playlist(), "Evening", path = id.toString())
        assertEquals(listOf("a", "b", "c"), titles(renamed))

        // true replaces the whole list; with false below the track is appended, so "a" appears
        // twice.
        playlistDB.replaceTracks(tracks.reversed(), id, true)     // a drag in the list, written back
        assertEquals(listOf("c", "b", "a"), titles(renamed))
        playlistDB.replaceTracks(tracks.take(1), id, false)       // "add to playlist" appends
        assertEquals(listOf("c", "b", "a", "a"), titles(renamed))

        playlistDB.deletePlaylist(id)
        assertFalse(playlistDB.playlistExists("Evening"))
        assertEquals(emptyList<String>(), titles(renamed))
        // Deleting also removes every item row whose albumId is the playlist id.
        assertFalse(playlistDB.playlistItems.any { it.albumId == id })
    }

    @Test
    fun playlistFilesResolveRelativeAbsoluteAndUrlEntries() {
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        val lists = File(music, "lists").apply { mkdirs() }
        val one = File(music, "one.mp3").apply { writeText("x") }
        val two = File(lists, "Two.mp3").apply { writeText("x") }
        val m3u = File(lists, "mix.m3u")
        m3u.writeText("#EXTM3U\n#EXTINF:10,One\n../one.mp3\n\nfile://${two.path}\nmissing.mp3\ntwo.MP3\n")
        val fromM3u = LocalState(LocalSection.DEFAULT.playlistFile(), path = m3u.path).currentAudioList.items
        // Canonical paths are compared because the relative entry keeps its "..".
        assertEquals(listOf(one.canonicalPath, two.path, two.path), fromM3u.map { File(it.getUrl()).canonicalPath })
        // The title "one" comes from the file name, not from the EXTINF title "One".
        assertEquals("one", fromM3u[0].title)

        val pls = File(lists, "mix.pls")
        pls.writeText("[playlist]\nFile1=Two.mp3\nTitle1=Two\nFile2=${one.path}\nNumberOfEntries=2\n")
        // Entries follow their File numbers; the first is relative to the list's folder, the
        // second absolute.
        assertEquals(listOf(two.path, one.path), LocalState(LocalSection.DEFAULT.playlistFile(), path = pls.path)
                .currentAudioList.items.map { it.getUrl() })

        // A list written in the charset chosen in the settings.
        App.pref.edit().putInt("encoding_pos", 2).putString("encoding", "windows-1251").commit()
        val song = File(lists, "Песня.mp3").apply { writeText("x") }
        // The name is written as windows-1251 bytes, which resolve to the file only when read in
        // the charset set in the settings.
        val m3u1251 = File(lists, "ru.m3u").apply { writeBytes("Песня.mp3\n".toByteArray(charset("windows-1251"))) }
        assertEquals(listOf(song.path), LocalState(LocalSection.DEFAULT.playlistFile(), path = m3u1251.path)
                .currentAudioList.items.map { it.getUrl() })
    }
}
