/*
 * Checks that an open list keeps up with library changes. setUp writes four tagged WAVs, two in
 * folder A (Zed, album X, Rock) and two in B (Amy, album Y, Jazz), scans them and builds the main
 * screen. The tests then change the library: a track change, a new file followed by a pull to
 * refresh, or a folder renamed or hidden through the folder controller. After each change they
 * idle long enough for the io threads, and then read the open fragment's adapter or rows. The
 * host's library persists between tests, so each test starts from setUp's scan.
 */
package air.stellio.player.library

import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Fragments.local.AlbumFragment
import air.stellio.player.Fragments.local.FoldersFragment
import air.stellio.player.Helpers.actioncontroller.SingleActionFolderController
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.host.LibraryHost
import air.stellio.player.host.LibraryHost.idle
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The open list follows the library: after a rescan, a track change, a folder hidden or renamed. */
@RunWith(RobolectricTestRunner::class)
class ListRefreshTest {
    private lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>
    private val activity get() = screen.get()

    @Before
    fun setUp() {
        LibraryHost.start()
        LibraryHost.track("A/one.wav", "Alpha", "Zed", "X", "Rock", 1)
        LibraryHost.track("A/two.wav", "Bravo", "Zed", "X", "Rock", 2)
        LibraryHost.track("B/three.wav", "Charlie", "Amy", "Y", "Jazz", 1)
        LibraryHost.track("B/four.wav", "Delta", "Amy", "Y", "Jazz", 2)
        LibraryHost.scan()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun tearDown() {
        screen.pause().stop().destroy()
    }

    /**
     * Returns performClick's result, after idling so the opened fragment finishes loading.
     */
    private fun open(menuId: Int) = activity.findViewById<View>(menuId)!!.performClick().also { idle() }
    /**
     * Read afresh on every use, so it is always the fragment now in R.id.content.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.content)!!
    /**
     * Reads the adapter's items rather than the views, so rows off screen count too.
     */
    private fun shown() = (fragment as AbsTracksFragment<*, *>).adapter!!.audioList.items.map { it.title }

    @Test
    fun rescanAndTrackChangeKeepThePlayingListTrue() {
        open(R.id.menuAllSongs)
        (fragment as AbsTracksFragment<*, *>).playFromList(0, 0)
        idle()
        // A track change (a widget's Next) binds no placeholder rows and starts no selection.
        activity.onTrackChanged()
        idle()
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), shown())
        assertFalse((fragment as AbsTracksFragment<*, *>).actionController.isActionModeActive)
        // Pull to refresh finds a new file: the playing list and the queue show it.
        LibraryHost.track("B/five.wav", "Echo", "Amy", "Y", "Jazz", 3)
        (fragment as AbsTracksFragment<*, *>).onRefreshStarted(null)
        // Thirty rounds of 100 ms, enough for the rescan on the io threads to finish.
        idle(3000)
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo"), shown())
        assertEquals(shown(), PlayingService.audios.items.map { it.title })
    }

    @Test
    fun rescanReloadsTheOpenAlbums() {
        open(R.id.menuAlbums)
        val grid = activity.findViewById<android.widget.AbsListView>(android.R.id.list)!!
        // Rows are read from their textCount views, one per album on screen.
        fun counts() = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<android.widget.TextView>(R.id.textCount).text.toString() }
        assertEquals(listOf("Tracks: 2", "Tracks: 2"), counts())
        LibraryHost.track("B/five.wav", "Echo", "Amy", "Y", "Jazz", 3)
        (fragment as AlbumFragment).onRefreshStarted(null)
        idle(3000)
        // Album Y goes from 2 to 3 tracks once Echo is scanned.
        assertEquals(listOf("Tracks: 2", "Tracks: 3"), counts())
    }

    @Test
    fun hiddenAndRenamedFoldersShowAsTheyAre() {
        LibraryHost.track("Nightly/five.wav", "Echo", "Amy", "Y", "Jazz", 3)    // a sibling whose name begins alike
        // A second scan is needed, because Echo is written after setUp's scan.
        LibraryHost.scan()
        open(R.id.menuFolders)
        val folders = fragment as FoldersFragment
        fun names() = folders.adapter!!.entries.map { it.name }
        val controller = SingleActionFolderController(folders, folders.state)    // as the folder rows get it
        assertEquals(listOf("A", "B", "Nightly"), names())
        // Row 0 is folder A. Naming it Night moves A's tracks there, and the list re-sorts to B,
        // Night, Nightly.
        controller.dispatchAction(0, SingleActionFolderController.editAlbumActionId)
        controller.createPlaylist("Night")
        idle(1500)
        assertEquals(listOf("B", "Night", "Nightly"), names())
        assertEquals(listOf("Alpha", "Bravo"), FoldersFragment.queryTracksByFolder(File(LibraryHost.music, "Night")).map { it.title })
        // Row 1 is now Night; hiding it only asks for confirmation at first, so the list stays as
        // it was.
        controller.dispatchAction(1, SingleActionFolderController.hideStoreActionId)
        idle()
        assertEquals(listOf("B", "Night", "Nightly"), names())
        (activity.supportFragmentManager.findFragmentByTag("SureDialog") as androidx.fragment.app.DialogFragment).dialog!!.findViewById<View>(R.id.buttonSure).performClick()
        idle()
        // Only Night goes. Nightly stays listed although its name begins with Night, and Night
        // gets a .nomedia file.
        assertEquals(listOf("B", "Nightly"), names())
        assertEquals(true, File(LibraryHost.music, "Night/.nomedia").exists())
    }
}
