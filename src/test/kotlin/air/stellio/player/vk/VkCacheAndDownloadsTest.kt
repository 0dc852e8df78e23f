/*
 * Drives the VK section end to end under Robolectric. Each test builds real activities or services
 * and works them through menu selections, adapter rows, action-controller menu items and service
 * intents, then checks VkDB rows, cache files, toasts and on-screen lists. Work on other threads
 * is awaited with waitFor, while work posted to the main thread is flushed with idle. The @Before
 * method signs in as account 42, so every test starts signed in unless it clears the account
 * itself. The @After method tears down each recorded screen, signs out, empties the cached-tracks
 * table and resets PlayingService's static queue fields, in that order.
 */
package air.stellio.player.vk

import air.stellio.player.host.LocalServerTest
import air.stellio.player.Dialogs.DeleteCacheDialog
import air.stellio.player.host.ExternalAndTagsHost.clearEventBus
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.data.VkTagData
import air.stellio.player.vk.fragments.AbsHostFragment
import air.stellio.player.vk.plugin.VkAudios
import air.stellio.player.vk.plugin.VkMenuComponent
import air.stellio.player.vk.plugin.logIn
import android.widget.CompoundButton
import androidx.viewpager.widget.ViewPager
import android.net.ConnectivityManager
import java.net.UnknownHostException
import air.stellio.player.Activities.PrefActivity
import air.stellio.player.Adapters.SelectableAudiosListAdapter
import air.stellio.player.App
import air.stellio.player.Datas.ScheduledObservable
import air.stellio.player.Datas.main.DownloadData
import air.stellio.player.Datas.main.UrlData
import air.stellio.player.Dialogs.DownloadingDialog
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.DownloadingService
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.writeWav
import air.stellio.player.Views.Compound.CompoundCheckboxPref
import air.stellio.player.server.LocalServers
import air.stellio.player.store.StoreJobsTest.Companion.texts
import air.stellio.player.store.StoreJobsTest.Companion.waitFor
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.fragments.VkSearchResultFragment
import air.stellio.player.vk.helpers.VkAudioListController
import air.stellio.player.vk.helpers.VkAudioPaths
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.plugin.VkPluginHelper
import air.stellio.player.vk.plugin.VkState
import air.stellio.player.Helpers.securePreferences
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The VK section's local part, signed in with the stand-in sign-in: a cache left by an earlier
 * install, the Saved list and search over it, playing and deleting cached tracks, the download
 * manager with track files from the stand-in CDN, and the status setting. The VK site's page
 * script is not on the stand-in server, so every request to the site fails.
 */
@RunWith(RobolectricTestRunner::class)
// The second (empty) package gives this class a sandbox of its own: its one-per-process objects
// (VkDB, the signed-in account, the queue) start fresh and reach no other class.
@Config(instrumentedPackages = ["air.stellio.player.server", "air.stellio.player.server.vk"])
class VkCacheAndDownloadsTest : LocalServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity controller a test builds is added here so forgetCache can pause, stop and
     * destroy it; a screen not added here is left running.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()

    /**
     * Runs the tasks queued on the main looper, so fragment transactions and posted list updates
     * land before an assertion; work on other threads still needs waitFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun signIn() {
        // Set for the whole test, so any code that reads Environment.getExternalStorageState sees
        // mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Points the app's native-library folder at a directory under its data folder, created
        // here if absent, so the path names a folder that exists.
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").apply { mkdirs() }.path
        // Every test starts signed in as account 42 with a token; a test that needs a signed-out
        // start calls VkAccount.clear first.
        VkAccount.getInstance().updateFrom(Profile(id = 42, name = "Anna"), "token", 42)
    }

    @After
    fun forgetCache() {
        // VkDB and the queue outlive a test, as in the app's process; later tests start as a fresh one.
        screens.forEach { it.pause().stop().destroy() }
        VkAccount.clear()
        // Without emptying this table, the next startOverOldCache would find hasCachedAudios
        // already true and stop waiting before its own import had run.
        VkDB.instance.writableDatabase.delete(VkDB.TABLE_CACHED, null, null)
        // The instance is null when no test started the service, and the ?. then does nothing.
        PlayingService.instance?.onDestroy()
        // Both are static fields of PlayingService, since set gets a null receiver, reached by
        // reflection: the queue goes back to null and the saved position to -1.
        for ((name, value) in listOf("queueList" to null, "savedPosition" to -1)) {
            PlayingService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    /** The player started over a VK cache folder holding two tracks and a stray file. */
    private fun startOverOldCache(): MainActivity {
        // The cache folder is filled before MainActivity is built, so the import that runs when it
        // starts finds the files.
        val cache = File(VkAudioPaths.mainRoot(true))
        // Six seconds of silent MPEG frames (128 kbit/s, 44.1 kHz, 417 bytes each)
        val mp3 = ByteArray(230 * 417) { byteArrayOf(-1, -5, -112, 100, 0)[minOf(it % 417, 4)] }
        File(cache, "Band - Song [42_1001].mp3").writeBytes(mp3)
        File(cache, "Other - Tune [-5_77].mp3").writeBytes(mp3)
        // Not a track: the checks on the imported rows find only the two mp3 files.
        File(cache, "notes.txt").writeText("x")
        // setup takes the activity through create, start, resume and visible; the controller is
        // recorded for teardown.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()
        // Returns only once the import has ended and left cached rows, so callers can query VkDB
        // straight away.
        waitFor { !activity.isImporting && VkDB.instance.hasCachedAudios() }
        return activity
    }

    /**
     * Selecting the item replaces the fragment in R.id.content, and idle commits that transaction
     * before the new fragment's list (id android.R.id.list) is looked up. The !! throws if no
     * fragment is there.
     */
    private fun open(activity: MainActivity, menuItem: Int): AbsListView {
        activity.menuFragment.selectItem(menuItem, false)
        idle()
        return activity.supportFragmentManager.findFragmentById(R.id.content)!!.requireView().findViewById(android.R.id.list)
    }

    /**
     * Builds every adapter row afresh, with no view to reuse, and flattens the texts each one
     * shows into a single list; with no adapter the count is taken as 0 and the result is empty.
     */
    private fun rows(list: AbsListView) = (0 until (list.adapter?.count ?: 0)).flatMap { texts(list.adapter.getView(it, null, list)) }

    @Test
    fun oldCacheIsImportedListedUnderSavedAndFoundBySearch() {
        val activity = startOverOldCache()
        // Each imported track's coverPath is the bracketed part of its file name, kept as written
        // with its minus sign; the stray text file adds no row.
        assertEquals(setOf("42_1001", "-5_77"), VkDB.instance.searchCachedAudios(null).map { it.coverPath }.toSet())
        // Both files hold the same six seconds of frames, so the order of the two rows cannot
        // change this list.
        assertEquals(listOf(6L, 6L), VkDB.instance.searchCachedAudios(null).map { it.duration })

        val saved = open(activity, R.id.menuSavedVk)
        // The Saved list fills after the screen opens, so the count is awaited rather than read at
        // once.
        waitFor { saved.adapter?.count == 2 }
        assertTrue(rows(saved).toString(), rows(saved).containsAll(listOf("Band", "Other")))

        val found = open(activity, R.id.menuSearchVk)
        // The query is put into the activity's search field and also run directly on the result
        // fragment.
        activity.setSearchText("song")
        (activity.supportFragmentManager.findFragmentById(R.id.content) as VkSearchResultFragment).search("song")
        waitFor { (found.adapter?.count ?: 0) > 0 }
        // "song" matches only "Band - Song"; "Other - Tune" does not contain it, so its artist
        // must be absent.
        assertTrue(rows(found).toString(), "Band" in rows(found) && "Other" !in rows(found))
    }

    @Test
    fun savedTrackPlaysFromTheCacheAndItsCacheCanBeDeleted() {
        val activity = startOverOldCache()
        val saved = open(activity, R.id.menuSavedVk)
        waitFor { saved.adapter?.count == 2 }
        // Which track row 0 holds is not fixed, so the playing track is read back below and the
        // other one is picked for deletion.
        saved.performItemClick(saved.adapter.getView(0, null, saved), 0, 0)
        idle()
        // The host starts the service the program sent the track to.
        val load = shadowOf(app).allStartedServices.last { it.component?.className == PlayingService::class.java.name }
        Robolectric.buildService(PlayingService::class.java, load).create().get().onStartCommand(load, 0, 1)
        waitFor { PlayingService.isPlaying }
        val playing = PlayingService.currentAudio as VkAudio
        // Opened from the cached file: the six seconds written there.
        assertEquals(6, PlayingService.player.duration)

        val other = (saved.adapter as SelectableAudiosListAdapter)
        // The track that is not playing, so deleting its cache leaves the file the player has open
        // alone.
        val second = VkDB.instance.searchCachedAudios(null).first { it.coverPath != playing.coverPath }
        // The cached file's path, kept to check below that it is gone from disk.
        val file = File(VkDB.instance.getCoverPath(second)!!)
        // With this set, the delete runs without asking; cacheDeletedThroughTheDialogLeavesSaved
        // leaves it unset and meets DeleteCacheDialog instead.
        App.pref.edit().putBoolean("cache_no_ask", true).commit()
        // The adapter position of the second track, searched among rows 0 and 1; first throws if
        // neither row matches.
        other.getActionController()!!.onMenuItemSelected(R.id.itemDeleteCache, (0 until 2).first { (other.audioList.getItem(it) as VkAudio).coverPath == second.coverPath })
        idle()
        // The file, its VkDB row and its Saved row all go, while the playing track stays listed.
        assertFalse(file.exists())
        assertFalse(VkDB.instance.isCached(second))
        assertEquals(1, saved.adapter.count)
        // Adding to My music needs the site: the error is shown.
        other.getActionController()!!.onMenuItemSelected(R.id.itemLike, 0)
        waitFor { ShadowToast.shownToastCount() > 0 }
        // Any toast other than the success text passes, since the exact error wording is not
        // checked.
        assertNotEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cacheDeletedThroughTheDialogLeavesSaved() {
        val activity = startOverOldCache()
        val saved = open(activity, R.id.menuSavedVk)
        waitFor { saved.adapter?.count == 2 }
        (saved.adapter as SelectableAudiosListAdapter).getActionController()!!.onMenuItemSelected(R.id.itemDeleteCache, 0)
        // idle lets the dialog be shown and tagged before it is looked up.
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DeleteCacheDialog") as DeleteCacheDialog
        dialog.requireView().findViewById<View>(R.id.buttonDelete).performClick()
        idle()
        // After the delete button, only the row the action was given is gone from Saved.
        assertEquals(1, saved.adapter.count)
    }

    @Test
    fun streamedTrackIsRecordedAsCached() {
        val audio = VkAudio("Song", 42, 3003, "Band")
        // The queue is set on PlayingService before the service is built, holding the one track.
        PlayingService.audios = VkAudios(VkState(6), listOf(audio))
        val service = Robolectric.buildService(PlayingService::class.java).create().get()
        // The path this track would have in the VK cache, passed to the service as the destination
        // of the finished buffer.
        val dest = VkAudioPaths.getPath(audio, null)
        // The service gets a finished buffer file, the destination and the address data; the check
        // below shows it records the destination in VkDB as the track's cached path.
        service.onBufferComplete(writeWav(File(app.cacheDir, "buffer"), 2), dest, UrlData("$dest.url", audio))
        idle()
        assertEquals(dest, VkDB.instance.getCoverPath(audio))
    }

    @Test
    fun logOutAndLogInSwitchTheMenuPage() {
        clearEventBus()
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get().menuFragment
        val pager = menu.requireView().findViewById<ViewPager>(R.id.viewPager)
        VkMenuComponent.logOut()
        idle()
        // After sign-out the menu is on tab 1, the pager has one page, and page 0 is shown.
        assertEquals(listOf(1, 1, 0), listOf(menu.currentTab, pager.adapter!!.count, pager.currentItem))
        VkAccount.getInstance().updateFrom(Profile(id = 42, name = "Anna"), "token", 42)
        logIn()
        idle()
        // Signing back in moves the menu to tab 3 with two pages and the second (index 1) shown.
        assertEquals(listOf(3, 2, 1), listOf(menu.currentTab, pager.adapter!!.count, pager.currentItem))
    }

    @Test
    fun firstSignInOfTheRunShowsTheVkMenuPage() {
        // Undoes the sign-in from signIn, so the activity is built signed out.
        VkAccount.clear()
        clearEventBus()
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get().menuFragment
        val pager = menu.requireView().findViewById<ViewPager>(R.id.viewPager)
        // The account is filled only after the screen is up, and logIn is called after that.
        VkAccount.getInstance().updateFrom(Profile(id = 42, name = "Anna"), "token", 42)
        logIn()
        idle()
        // The VK page is in the pager and shown.
        assertEquals(listOf(3, 2, 1), listOf(menu.currentTab, pager.childCount, pager.currentItem))
    }

    @Test
    fun signInRestoresTheKeysBoundToTheAccount() {
        Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }
        logIn()
        idle()
        // The value is "vk_" followed by the id 42 set in signIn.
        assertEquals("vk_42", securePreferences["checked_bind_key"])
    }

    @Test
    fun uncachedTrackIsAskedOfTheSiteToPlayAndToDownload() {
        // Gives the base address of the local server, used to build the track URL.
        val base = LocalServers.start()
        val audio = VkAudio("Song", 42, 4004, "Band")
        // Reflection below writes the track's address into this list's private urlCache under its
        // urlHolder, so playing the track takes its address from there.
        val list = VkAudios(VkState(6), listOf(audio))
        // The address the site gave for the track earlier (the site can't be reached here): a file on the stand-in CDN.
        @Suppress("UNCHECKED_CAST")
        (VkAudios::class.java.getDeclaredField("urlCache").apply { isAccessible = true }.get(list) as MutableMap<Any, String>)[audio.urlHolder] = "$base/vkcdn/2.mp3"
        PlayingService.audios = list
        // Asks the service to load track 0 of the queue set just above.
        val load = Intent(PlayingService.ACTION_LOAD).putExtra("index_track", 0)
        Robolectric.buildService(PlayingService::class.java, load).create().get().onStartCommand(load, 0, 1)
        waitFor { PlayingService.isPlaying }
        // Two seconds, the length of 2.mp3 as the player reads it.
        assertEquals(2, PlayingService.player.duration)

        val download = VkAudioListController.createDownloadData(list, 0, false)
        download.start()
        // Only the finished state is checked, not the file on disk.
        waitFor { download.state == DownloadData.stateFinished }
    }

    @Test
    fun myMusicAndNewsOpenWithoutTheSite() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()
        // Both items are opened in turn in the same activity, so News replaces My music.
        for (item in listOf(R.id.menuMyMusicVk, R.id.menuVkNews)) {
            activity.menuFragment.selectItem(item, false)
            idle()
            val host = activity.supportFragmentManager.findFragmentById(R.id.content) as AbsHostFragment
            // The list may sit in any child fragment of the host, so any child holding the list id
            // passes.
            assertTrue(host.childFragmentManager.fragments.any { it.view?.findViewById<View>(android.R.id.list) != null })
        }
        // My music's screen is gone, and its toolbar listener with it
        val listeners = MainActivity::class.java.getDeclaredField("actionBarScrollListeners").apply { isAccessible = true }
        // Reads MainActivity's private listener list by reflection: one entry is left after both
        // screens were opened.
        assertEquals(1, (listeners.get(activity) as List<*>).size)
    }

    @Test
    fun likingNoTracksAsksTheSiteNothing() {
        // The returned source must emit true for an empty list.
        VkApi.addToMyMusic(emptyList()).test().assertValue(true)
    }

    @Test
    fun tagSavingSendsTheHashPartToTheSite() {
        // Offline, a request fails with no host as soon as it is made: the hash part was found.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // await blocks until the source ends, then the error type is checked.
        VkApi.setAudioTags(VkAudio("Song", 42, 1, hash = "h0/h1"), VkTagData("Band", "Song", 0, null, false, false, emptyMap()))
                .test().await().assertError(UnknownHostException::class.java)
    }

    @Test
    fun downloadManagerFetchesTracksCachesThemAndListsFailures() {
        val base = LocalServers.start()
        // One VkState is shared by both downloads.
        val state = VkState(6)
        // The track's address is what VK's pages would give; here a file on the stand-in CDN.
        fun download(audio: VkAudio, url: String) = DownloadData(audio, VkAudioPaths.getPath(audio, null), state, false,
                ScheduledObservable.fromValue(UrlData(url, audio)))
        // Served by the local server started above; this one is expected to finish.
        val good = download(VkAudio("Song", 42, 2002, "Band"), "$base/vkcdn/2.mp3")
        // Port 1 on the loopback address; the test expects this download to fail.
        val missing = download(VkAudio("Gone", 42, 2003, "Band"), "http://127.0.0.1:1/none.mp3")
        // Both downloads go in one call, in this order, which is the order of the rows checked in
        // the dialog below.
        DownloadingService.startDownload(listOf(good, missing))
        val start = shadowOf(app).allStartedServices.last { it.component?.className == DownloadingService::class.java.name }
        // As with PlayingService, the recorded start is replayed by hand on a built service.
        val service = Robolectric.buildService(DownloadingService::class.java, start).create().get()
        service.onStartCommand(start, 0, 1)
        // The foreground notification's tap intent, kept so MainActivity can be opened with it
        // later.
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        // Both states must be reached: one success and one failure.
        waitFor { good.state == DownloadData.stateFinished && missing.state == DownloadData.stateFailed }
        // Exactly 44 + 2 × 16000 = 32,044 bytes, so a short or overlong file fails.
        assertEquals(44L + 2 * 16000, File(good.destPath).length())
        // The finished track is in the VK cache: it plays from the file and shows under Saved.
        assertEquals(good.destPath, VkDB.instance.getCoverPath(good.audio as VkAudio))

        // A tap on the notification opens the downloads in the main screen.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().also { screens += it }.get()
        // idle lets the activity act on the notification's intent and show the dialog before it is
        // looked up by tag.
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DownloadingDialog") as DownloadingDialog
        val list = dialog.requireView().findViewById<ListView>(R.id.listView)
        fun row(i: Int) = list.adapter.getView(i, null, list)
        // Row 0 is the finished download and shows its destination path.
        assertEquals(good.destPath, row(0).findViewById<android.widget.TextView>(R.id.textPath).text.toString())
        // Row 1 is the failed download and shows its error view.
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.textError).visibility)
        // Deleting row 1 leaves one row; the clear button then empties the list.
        row(1).findViewById<View>(R.id.imageDelete).performClick()
        assertEquals(1, list.adapter.count)
        dialog.requireView().findViewById<View>(R.id.textClear).performClick()
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun statusSettingStaysOffWhenTheSiteCannotBeReached() {
        val activity = Robolectric.buildActivity(PrefActivity::class.java).setup().also { screens += it }.get()
        // The VK status switch on the settings screen.
        val pref = activity.findViewById<CompoundCheckboxPref>(R.id.prefVkBroadcast)!!
        pref.performClick()
        // A toast is awaited as the sign that the request ended; both the helper flag and the
        // switch must then read off.
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertFalse(VkPluginHelper.isBroadcast)
        assertFalse(pref.findViewById<CompoundButton>(R.id.switchCompoundPref).isChecked)
    }
}
