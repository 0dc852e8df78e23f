/*
 * Drives the library lists the way a user would. setUp writes three tagged WAVs (Bravo as track 1
 * and Alpha as track 2, both by Zed on Album X in Rock, and Charlie by Amy on Album Y in Jazz),
 * scans them and builds the main screen. Each test then clicks sliding-menu entries and reads the
 * visible rows, or opens dialogs that it finds by fragment tag. Every click is followed by idle(),
 * so that the main looper and the io threads finish loading before anything is asserted. The
 * playlist database outlives each test, so a test that adds a playlist removes it again.
 */
package air.stellio.player.library

import air.stellio.player.App
import air.stellio.player.Adapters.SelectableAudiosAdapter
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.host.LibraryHost
import air.stellio.player.host.LibraryHost.idle
import air.stellio.player.host.LibraryHost.texts
import android.view.View
import android.widget.AbsListView
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C4-C7: the library lists opened from the sliding menu, on tagged WAV files the test scans. */
@RunWith(RobolectricTestRunner::class)
class BrowseListsTest {
    /**
     * Built anew in setUp and torn down in tearDown, so every test starts from its own
     * MainActivity.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>
    private val activity get() = screen.get()

    @After
    fun tearDown() {
        screen.pause().stop().destroy()     // the app closed: no screen left listening to later tests' events
    }

    /**
     * The tracks are written before the scan, and the scan runs before the screen is built, so the
     * first lists already load a filled library.
     */
    @Before
    fun setUp() {
        LibraryHost.start()
        // Title order (Alpha, Bravo) and track order (Bravo, Alpha) differ on purpose, which lets
        // the sort and album checks tell the two orders apart.
        LibraryHost.track("A/one.wav", "Bravo", "Zed", "Album X", "Rock", 1)
        LibraryHost.track("A/two.wav", "Alpha", "Zed", "Album X", "Rock", 2)
        LibraryHost.track("B/three.wav", "Charlie", "Amy", "Album Y", "Jazz", 1)
        LibraryHost.scan()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Six rounds of a 100 ms sleep, each followed by a main-looper idle.
        idle()
    }

    /**
     * The id is a view in the sliding menu; after the click the new content fragment loads its
     * list while idling.
     */
    private fun open(menuId: Int) {
        activity.findViewById<View>(menuId)!!.performClick()
        idle()
    }

    /**
     * A getter, so every read finds the list of whichever fragment is open now.
     */
    private val list get() = activity.findViewById<AbsListView>(android.R.id.list)!!

    /** The rows on screen, each as its title and subtitle. */
    private fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
            .drop(((list as? android.widget.ListView)?.headerViewsCount ?: 0) - list.firstVisiblePosition)
            .filter { it.findViewById<View>(R.id.textTitle) != null }
            .map { it.findViewById<android.widget.TextView>(R.id.textTitle).text.toString() to
                    it.findViewById<android.widget.TextView>(R.id.textSubTitle)?.text?.toString() }

    /**
     * Only rows on screen are searched. The child index plus firstVisiblePosition gives the
     * adapter position: with the first visible position 1 and the match at child 2, the position
     * is 3, and child 3 - 1 = 2 is clicked. A title that is not on screen makes first() throw.
     */
    private fun tapRow(title: String) {
        val position = (0 until list.childCount).first { texts(list.getChildAt(it)).contains(title) } + list.firstVisiblePosition
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.getItemIdAtPosition(position))
        idle()
    }

    /**
     * rows() skips the header views still on screen (one header with the first visible position 0
     * drops one child) and any row without a title view.
     */
    private fun titles() = rows().map { it.first }

    @Test
    fun trackListsShowTagsSortAndSelectSeveral() {
        open(R.id.menuAllSongs)
        // All songs is sorted by title and subtitled with the artist.
        assertEquals(listOf("Alpha" to "Zed", "Bravo" to "Zed", "Charlie" to "Amy"), rows())

        // Sort (a track list that is not the playing queue): the toolbar item opens the choice,
        // "By track number" is picked, and the open list reloads in that order.
        open(R.id.menuGenres)
        tapRow("Rock")
        // Before sorting, the genre's tracks also come by title.
        assertEquals(listOf("Alpha", "Bravo"), titles())
        sortBy("By track number")
        // Sorted by track number: Bravo (1) now comes before Alpha (2).
        assertEquals(listOf("Bravo", "Alpha"), titles())

        open(R.id.menuAllSongs)
        // Multi-select: a long press starts the selection, a tap adds a row.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        // The long press on child 0 selected Alpha, and this tap adds Charlie at position 2.
        list.performItemClick(list.getChildAt(2), 2, 0)
        idle()
        // R.id.content holds whichever list fragment the menu opened last.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content) as TracksLocalFragment
        assertEquals(true, fragment.actionController.isActionModeActive)
        val adapter = fragment.adapter as SelectableAudiosAdapter
        // One flag per item of the list, in list order.
        assertEquals(listOf(true, false, true), adapter.selectedItems!!.toList())
        assertEquals(listOf("Alpha", "Charlie"), adapter.audioList.getSelectedItems(adapter.selectedItems!!).map { it.title })
    }

    /**
     * Clicks the toolbar's sort item, finds the choice dialog by its tag and the first list inside
     * it, and taps the visible row whose text contains the choice.
     */
    private fun sortBy(choice: String) {
        shadowOf(activity).clickMenuItem(R.id.itemSort)
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PrefDialog") as DialogFragment
        val choices = firstList(dialog.dialog!!.window!!.decorView)!!
        val position = (0 until choices.childCount).first { texts(choices.getChildAt(it)).contains(choice) }
        choices.performItemClick(choices.getChildAt(position), position, 0)
        idle()
    }

    /** Sort while the list is also the playing queue: the queue takes the new order, and the list shows it. */
    @Test
    fun sortingThePlayingListReordersTheQueue() {
        open(R.id.menuAllSongs)
        (activity.supportFragmentManager.findFragmentById(R.id.content) as TracksLocalFragment).playFromList(0, 0)
        idle()
        menu("Charlie", R.string.action_play_next)      // an edited queue, stored apart
        // Opening All songs again and playing its first row makes this list the playing one once
        // more, after the queue was edited.
        open(R.id.menuAllSongs)
        (activity.supportFragmentManager.findFragmentById(R.id.content) as TracksLocalFragment).playFromList(0, 0)
        idle()
        sortBy("By artist")
        // By artist, Charlie (Amy) now leads, followed by Zed's two tracks.
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), titles())     // Amy before Zed
        // The queue must hold the same titles in the same order as the list on screen.
        assertEquals(titles(), PlayingService.audios.items.map { it.title })
    }

    /** The row's dots open the context menu, and the entry is tapped. */
    private fun menu(title: String, entry: Int) {
        // The row is found by its index in titles(), which is used directly as a child index.
        list.getChildAt(titles().indexOf(title)).findViewById<View>(R.id.imageDots).performClick()
        idle()
        val items = firstList((activity.supportFragmentManager.findFragmentByTag("ContextMenuDialog") as DialogFragment).dialog!!.window!!.decorView)!!
        // Entries are matched through the adapter's getView for every position, not only the
        // children on screen, and compared with the string resource's text.
        val position = (0 until items.adapter.count).first { texts(items.adapter.getView(it, null, items)).contains(activity.getString(entry)) }
        // No view is passed; the position alone selects the entry.
        items.performItemClick(null, position, 0)
        idle()
    }

    /**
     * Depth-first, in child order: the first AbsListView found wins, and null means there is none.
     */
    private fun firstList(v: View): AbsListView? = when (v) {
        is AbsListView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstList(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun albumsListOpensAnAlbumsTracks() {
        open(R.id.menuAlbums)
        // Album rows are subtitled with the album's artist.
        assertEquals(listOf("Album X" to "Zed", "Album Y" to "Amy"), rows())
        // Album X holds two tracks and Album Y one.
        assertEquals(listOf("Tracks: 2", "Tracks: 1"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<android.widget.TextView>(R.id.textCount).text.toString() })
        tapRow("Album X")
        assertEquals(listOf("Bravo", "Alpha"), titles())    // an album lists by track number
    }

    @Test
    fun artistsListOpensAnArtistsTracks() {
        open(R.id.menuArtists)
        // Artists are listed by name, so Amy comes before Zed.
        assertEquals(listOf("Amy", "Zed"), titles())
        assertEquals(listOf("Albums: 1", "Albums: 1"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<android.widget.TextView>(R.id.textCount).text.toString() })
        menu("Amy", R.string.play_all)
        // Play all from Amy's context menu queues only her one track.
        assertEquals(listOf("Charlie"), PlayingService.audios.items.map { it.title })
        tapRow("Zed")
        // Compared as a set because only membership is checked here, not order.
        assertEquals(setOf("Alpha", "Bravo"), titles().toSet())
    }

    @Test
    fun playlistsListRenamesAndDeletesAPlaylist() {
        open(R.id.menuPlaylists)
        // The two lists present before anything is created.
        assertEquals(listOf("Recently added", "Default Playlist"), titles())
        // the toolbar's New playlist counts the playlists listed
        shadowOf(activity).clickMenuItem(R.id.itemNewPlaylist)
        idle()
        val create = activity.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as DialogFragment
        // The New playlist dialog shows the count of the two playlists already listed.
        assertEquals("Playlists: 2", create.dialog!!.findViewById<android.widget.TextView>(R.id.textCount).text.toString())
        // Dismissed unsaved, so no playlist is added.
        create.dismiss()
        menu("Default Playlist", R.string.rename)
        val rename = activity.supportFragmentManager.findFragmentByTag("editDialog") as DialogFragment
        rename.dialog!!.findViewById<android.widget.EditText>(R.id.editNewPlaylist).setText("Road")
        // Saving the rename dialog renames Default Playlist to the text typed.
        rename.dialog!!.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        idle()
        assertEquals(listOf("Recently added", "Road"), titles())
        menu("Road", R.string.delete_playlist)
        (activity.supportFragmentManager.findFragmentByTag("SureDialog") as DialogFragment).dialog!!.findViewById<View>(R.id.buttonSure).performClick()
        idle()
        assertEquals(listOf("Recently added"), titles())
    }

    @Test
    fun aPlaylistOpensAndPlaysItsTracks() {
        val trip = playlistDB.createPlaylist("Trip")
        // Trip is filled straight in the database with every track except Bravo.
        playlistDB.replaceTracks(PlaylistDB.loadAllTracks().filter { it.title != "Bravo" }, trip, false)
        open(R.id.menuPlaylists)
        menu("Trip", R.string.play_all)
        assertEquals(listOf("Alpha", "Charlie"), PlayingService.audios.items.map { it.title })
        tapRow("Trip")
        assertEquals(listOf("Alpha", "Charlie"), titles())
        playlistDB.deletePlaylist(trip)    // the library the next tests find
    }

    @Test
    fun genresListOpensAGenresTracks() {
        open(R.id.menuGenres)
        assertEquals(listOf("Jazz", "Rock"), titles())
        // The Rock row comes second, after Jazz. Its two 6 s tracks add up to 12 s, which is shown
        // as 0 min.
        assertEquals("2 tracks - 0 min", rows()[1].second)
        tapRow("Rock")
        assertEquals(setOf("Alpha", "Bravo"), titles().toSet())
    }
}
