/*
 * Drives the All songs list of the main screen through Robolectric to check each track's
 * context-menu actions and the multi-selection bar. Before each test, setUp starts the library
 * host, writes three tracks titled Alpha, Bravo and Charlie, scans them, builds MainActivity and
 * taps All songs; tearDown closes the activity afterwards. The helpers find a row by its visible
 * texts, open a row's context menu and tap an entry by its label, and read either the open list's
 * titles or PlayingService's queue. Each tap is followed by idle(), so the posted main-thread work
 * runs before the asserts.
 */
package air.stellio.player.library

import air.stellio.player.Adapters.SelectableAudiosAdapter
import air.stellio.player.Dialogs.ContextMenuDialog
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.host.LibraryHost
import air.stellio.player.host.LibraryHost.idle
import air.stellio.player.host.LibraryHost.texts
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** C11: the actions of a track's context menu and of the multi-selection bar in the All songs list. */
@RunWith(RobolectricTestRunner::class)
class TrackActionsTest {
    /**
     * Built anew in setUp and closed in tearDown; activity reads through it.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>
    private val activity get() = screen.get()
    /**
     * Kept in the order of the titles, so files[1] is Bravo's file.
     */
    private lateinit var files: List<File>

    @After
    fun tearDown() {
        screen.pause().stop().destroy()     // the app closed: no screen left listening to later tests' events
    }

    @Before
    fun setUp() {
        LibraryHost.start()
        files = listOf(LibraryHost.track("A/one.wav", "Alpha", "Zed", "Album X", "Rock", 1),
                LibraryHost.track("A/two.wav", "Bravo", "Zed", "Album X", "Rock", 2),
                LibraryHost.track("B/three.wav", "Charlie", "Amy", "Album Y", "Jazz", 1))
        // The scan runs before the screen is built, and the tests expect the three tracks in All
        // songs from the start.
        LibraryHost.scan()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        activity.findViewById<View>(R.id.menuAllSongs)!!.performClick()
        idle()
    }

    /**
     * Each getter looks the view or fragment up again on every call, so it follows fragments that
     * were replaced or refreshed after a delete or a tag edit.
     */
    private val list get() = activity.findViewById<AbsListView>(android.R.id.list)!!
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.content) as TracksLocalFragment
    /**
     * These are the adapter's data rows, while queue() reads PlayingService's static queue; the
     * tests compare the two to show that they part ways.
     */
    private fun titles() = fragment.adapter!!.audioList.items.map { it.title }
    private fun queue() = PlayingService.audios.items.map { it.title }
    /**
     * Only the children that are laid out at the moment are searched; first throws if no visible
     * row shows the title.
     */
    private fun row(title: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(title) }

    /**
     * Searches the dialog window's view tree depth first and returns the first AbsListView found;
     * the !! fails the test if there is none.
     */
    private fun dialogList(dialog: DialogFragment): AbsListView = findList(dialog.dialog!!.window!!.decorView)!!
    private fun findList(v: View): AbsListView? = v as? AbsListView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    /** The row's dots open the context menu, and the entry is tapped. */
    private fun menu(title: String, entry: Int) {
        row(title).findViewById<View>(R.id.imageDots).performClick()
        idle()
        // The cast fails if the dots did not open a dialog under this tag.
        val dialog = activity.supportFragmentManager.findFragmentByTag("ContextMenuDialog") as ContextMenuDialog
        val items = dialogList(dialog)
        val text = activity.getString(entry)
        // Entry views are built from the adapter, so an entry is found even if it is not laid out
        // as a child; first throws when no label matches.
        val position = (0 until items.adapter.count).first { texts(items.adapter.getView(it, null, items)).contains(text) }
        items.performItemClick(null, position, 0)
        idle()
    }

    @Test
    fun contextMenuQueuesSharesAddsToPlaylistAndDeletes() {
        list.performItemClick(row("Alpha"), 0, 0)           // plays the list from Alpha
        idle()
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), queue())
        menu("Charlie", R.string.action_play_next)
        menu("Alpha", R.string.action_play_later)
        // Traced: the queue A,B,C plays A at index 0; play next puts C after it, giving A,C,B,C;
        // play later appends A, giving A,C,B,C,A.
        assertEquals(listOf("Alpha", "Charlie", "Bravo", "Charlie", "Alpha"), queue())
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), titles())     // the open list keeps the library's rows

        menu("Bravo", R.string.add_to_playlist)
        // Only the opening of the playlist picker is checked; it is then dismissed so the next
        // menu can open.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ToPlaylistDialog"))
        (activity.supportFragmentManager.findFragmentByTag("ToPlaylistDialog") as DialogFragment).dismiss()

        menu("Bravo", R.string.share)
        val share = activity.supportFragmentManager.findFragmentByTag("ShareDialog") as DialogFragment
        share.dialog!!.findViewById<View>(R.id.linearAudio).performClick()
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        val stream = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // Reading the content URI must give exactly Bravo's file bytes.
        assertEquals(files[1].readBytes().toList(), activity.contentResolver.openInputStream(stream)!!.readBytes().toList())

        menu("Bravo", R.string.delete_file)
        val sure = activity.supportFragmentManager.findFragmentByTag("DeleteFileSureDialog") as DialogFragment
        sure.dialog!!.findViewById<View>(R.id.buttonSure).performClick()
        // The longer idle lets the deletion finish before the file and the library are checked.
        idle(1500)
        assertFalse(files[1].exists())
        // The library database drops Bravo as well as the disk.
        assertEquals(listOf("Alpha", "Charlie"), PlaylistDB.loadAllTracks().map { it.title })
        // the open list loses the deleted track; the edited queue is another list
        assertEquals(listOf("Alpha", "Charlie"), titles())

        // the edited queue is a list of its own: the queue header saves it as a playlist
        activity.findViewById<View>(R.id.viewQueueHeader)!!.performClick()
        idle()
        val save = activity.findViewById<View>(R.id.textSaveAsPlaylist)!!
        assertEquals(true, save.isEnabled)
        save.performClick()
        idle()
        val name = activity.supportFragmentManager.findFragmentByTag("CreatePlaylistDialog") as DialogFragment
        name.dialog!!.findViewById<android.widget.EditText>(R.id.editNewPlaylist).setText("Queue")
        name.dialog!!.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        idle(1500)
        // Saving switches the playing state to the new playlist, and the deleted Bravo stays as an
        // entry of the saved queue.
        assertEquals("Queue", PlayingService.state.title)
        assertEquals(listOf("Alpha", "Charlie", "Bravo", "Charlie", "Alpha"), PlayingService.state.currentAudioList.items.map { it.title })
        playlistDB.deletePlaylist((PlayingService.state as LocalState).path!!.toLong())   // the library the next tests find
    }

    @Test
    fun tagsSavedFromARowOfThePlayingListRetagTheRow() {
        list.performItemClick(row("Alpha"), 0, 0)           // All songs is the playing list
        idle()
        menu("Bravo", R.string.info)
        val tags = (activity.supportFragmentManager.findFragmentByTag("TagsDialog") as DialogFragment).requireView()
        idle()
        tags.findViewById<android.widget.EditText>(R.id.editTitle).setText("Delta")
        tags.findViewById<View>(R.id.buttonSave).performClick()
        idle(1500)
        // The tags are read back from the file itself, so the edit reached the disk and not just
        // the row.
        assertEquals("Delta", MainActivity.nativeBridge.readTags(files[1].path)!!.title)
        assertNotNull(row("Delta"))
    }

    @Test
    fun aTrackDeletedFromItsRowLeavesTheOpenList() {
        menu("Bravo", R.string.delete_file)
        (activity.supportFragmentManager.findFragmentByTag("DeleteFileSureDialog") as DialogFragment).dialog!!.findViewById<View>(R.id.buttonSure).performClick()
        idle(1500)
        // The filter keeps only the three titles, so the other texts in a row do not matter; the
        // order checked is the row order.
        assertEquals(listOf("Alpha", "Charlie"), (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }.filter { it in listOf("Alpha", "Bravo", "Charlie") })
    }

    private fun tapBar(id: Int) {
        // actionMode is private to the controller's superclass, so it is read by reflection and
        // passed to onActionItemClicked directly; findItem gives null if the bar has no such id.
        val controller = fragment.actionController
        // the bar's item, tapped as the action mode reports it to the controller
        val mode = controller.javaClass.superclass.getDeclaredField("actionMode").apply { isAccessible = true }
                .get(controller) as androidx.appcompat.view.ActionMode
        controller.onActionItemClicked(mode, mode.menu.findItem(id))
        idle()
    }

    @Test
    fun selectionBarDeletesAndPlaysTheSelectedTracks() {
        // A long press starts the selection on Alpha; the plain click at position 1 then adds
        // Bravo to it.
        list.onItemLongClickListener.onItemLongClick(list, row("Alpha"), 0, 0)
        list.performItemClick(row("Bravo"), 1, 0)
        tapBar(R.id.itemDeleteFile)
        val sure = activity.supportFragmentManager.findFragmentByTag("SureDialog") as DialogFragment
        sure.dialog!!.findViewById<View>(R.id.buttonSure).performClick()
        idle(1500)
        // Alpha and Bravo are deleted from the disk and Charlie is left.
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        assertEquals(listOf("Charlie"), PlaylistDB.loadAllTracks().map { it.title })
        assertEquals(listOf("Charlie"), titles())
        assertFalse(fragment.actionController.isActionModeActive)

        list.onItemLongClickListener.onItemLongClick(list, row("Charlie"), 0, 0)
        // Drains the services started so far, with count() forcing the sequence, so the later
        // check sees only what Play all starts.
        generateSequence { shadowOf(activity).nextStartedService }.count()
        tapBar(R.id.itemPlayAll)
        assertEquals(listOf("Charlie"), queue())
        assertEquals(0, PlayingService.currentPosition)
        // single fails on zero or on several load intents; the -1 default shows up if index_track
        // is missing.
        assertEquals(0, generateSequence { shadowOf(activity).nextStartedService }.single { it.action == PlayingService.ACTION_LOAD }.getIntExtra("index_track", -1))
    }
}
