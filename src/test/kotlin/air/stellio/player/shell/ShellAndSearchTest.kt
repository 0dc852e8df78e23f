package air.stellio.player.shell

import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.Activities.PrefActivity
import air.stellio.player.Activities.ShowCaseDialog
import air.stellio.player.Activities.StoreActivity
import air.stellio.player.App
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Dialogs.FAQDialog
import air.stellio.player.Dialogs.LicenseDialog
import air.stellio.player.Fragments.local.AlbumFragment
import air.stellio.player.Fragments.local.FoldersFragment
import air.stellio.player.Fragments.local.LocalSearchResultFragment
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Tasks.writeWav
import air.stellio.player.host.HostMediaStore
import air.stellio.player.menu.LocalSection
import android.content.pm.ProviderInfo
import android.os.Environment
import android.provider.MediaStore
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The main screen's shell: sliding menu, overflow menu, search, tutorial, FAQ and licences. */
@RunWith(RobolectricTestRunner::class)
class ShellAndSearchTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        // the host's part: mounted storage and the folder of the native libraries
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").apply { mkdirs() }.path
    }

    private val controllers = ArrayList<ActivityController<*>>()

    @After
    fun closeScreens() {
        // The system ends the screens and the service they bound; the next test class starts with no queue.
        controllers.reversed().forEach { it.destroy() }
        PlayingService.instance?.onDestroy()
        for ((name, value) in listOf("queueList" to null, "savedPosition" to -1)) {
            PlayingService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: android.content.Intent? = null) =
            Robolectric.buildActivity(type, intent).setup().also { controllers += it; idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        repeat(400) { idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun launch(tutorialSeen: Boolean? = true): ActivityController<MainActivity> {
        tutorialSeen?.let { App.pref.edit().putBoolean("showcase_startup_shown", it).commit() }
        return open(MainActivity::class.java)
    }

    private val FragmentActivity.content get() = supportFragmentManager.findFragmentById(R.id.content)

    private fun FragmentActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun textOf(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { textOf(v.getChildAt(it)) }
        else -> ""
    }

    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    /** Taps the row of the list whose texts hold the given text. */
    private fun tapRow(list: AdapterView<*>, text: String) {
        val position = (0 until list.adapter.count).first { textOf(list.adapter.getView(it, null, list)).contains(text) }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
    }

    /** A1: menu items switch the list screen; from another screen a panel item returns to the main screen. */
    @Test
    fun slidingMenuItemsSwitchTheListScreen() {
        val controller = launch()
        val main = controller.get()
        main.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        idle()
        assertTrue(main.slidingMenu.isMenuShowing())

        main.findViewById<View>(R.id.menuAlbums)!!.performClick()
        idle()
        assertTrue(main.content is AlbumFragment)
        assertTrue(main.findViewById<View>(R.id.menuAlbums)!!.isSelected)
        assertFalse(main.slidingMenu.isMenuShowing())

        // The fixed Store item opens the store and puts out the news dot.
        main.findViewById<View>(R.id.itemShopMenu)!!.performClick()
        assertEquals(StoreActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, main.findViewById<View>(R.id.itemShopDot)!!.visibility)

        // The fixed Settings item opens the settings screen.
        val items = ArrayList<View>().also { main.menuFragment.requireView().findViewsWithText(it, main.getString(R.string.settings), View.FIND_VIEWS_WITH_TEXT) }
        generateSequence(items.first()) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(PrefActivity::class.java.name, opened.component!!.className)

        // There, a panel item brings the main screen to the front with that item shown.
        val settings = open(PrefActivity::class.java, opened).get()
        controller.pause()
        settings.findViewById<View>(R.id.menuFolders)!!.performClick()
        val back = shadowOf(settings).nextStartedActivity
        assertEquals("air.stellio.player.action.menu_item", back.action)
        controller.newIntent(back).resume()
        idle()
        assertTrue(main.content is FoldersFragment)
    }

    /** A2: the toolbar's options button lists the overflow items, which open their screens. */
    @Test
    fun overflowDialogOpensSleepTimerEqualizerAndSettings() {
        val main = launch().get()
        fun choose(title: Int) {
            main.findViewById<View>(R.id.itemAdditional)!!.performClick()
            idle()
            val list = main.dialog("ContextMenuDialog")!!.requireView().find(ListView::class.java)!!
            tapRow(list, main.getString(title))
            assertNull(main.dialog("ContextMenuDialog"))
        }
        choose(R.string.sleep_timer)
        assertTrue(main.dialog("SleepDialog")!!.dialog!!.isShowing)
        // Both slider titles show from the start, not only after a slider moves.
        assertEquals(main.resources.getQuantityString(R.plurals.sleep_after_minutes, 0, 0),
                main.dialog("SleepDialog")!!.requireView().findViewById<TextView>(R.id.textTitleMin).text.toString())
        main.dialog("SleepDialog")!!.dismiss()
        choose(R.string.equalizer)
        assertEquals(EqualizerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        choose(R.string.settings)
        assertEquals(PrefActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** C10: the search screen finds a scanned track by its title and plays it. */
    @Test
    fun searchFindsAScannedTrackByTitleAndPlaysIt() {
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        for ((name, title) in listOf("a" to "Morning Song", "b" to "Evening Tune")) {
            val file = writeWav(File(music, "$name.wav"), 6)
            assertTrue(MainActivity.nativeBridge.writeTags(file.path, title, "Band", "Album", "Pop", null, 2001, 0))
        }
        // The system's media scanner has indexed them; the player's first scan imports its index.
        val info = ProviderInfo().apply { authority = MediaStore.AUTHORITY }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, HostMediaStore(music).apply { attachInfo(app, info) })
        MediaScanner(true).runScanSafely()
        // The player was left on the search screen opened from all songs.
        LocalState(LocalSection.allTracks, previousFragmentInSearch = TracksLocalFragment::class.java.name).saveState(true)

        val main = launch().get()
        val search = main.content as LocalSearchResultFragment
        // The bar's mic asks the system's recogniser; its best match becomes the query.
        val bar = main.searchBarHelper!!.editText
        val mic = bar.compoundDrawables[2].bounds
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                bar.width - 13f - mic.width() / 2, 13f + mic.height() / 2, 0))
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(main).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
                android.content.Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("evening", "even")))
        assertEquals("evening", bar.text.toString())
        val list = search.requireView().find(ListView::class.java)!!
        // A title row for the tracks category and one track row.
        waitFor { list.adapter?.count == 2 }
        list.performItemClick(list.adapter.getView(1, null, list), 1, list.adapter.getItemId(1))
        idle()
        assertEquals(listOf("Evening Tune"), PlayingService.audios.items.map { (it as LocalAudio).title })
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(0, started.last { it.action == PlayingService.ACTION_LOAD }.getIntExtra("index_track", -1))
        // the performer is searched as well: both tracks under the category's title
        bar.setText("band")
        waitFor { list.adapter?.count == 3 }
        // no match: the screen says so
        bar.setText("zzz")
        waitFor { search.requireView().findViewById<TextView>(R.id.textErrorTitle)?.takeIf { it.isShown }?.text == app.getString(R.string.nothing_found) }
    }

    class Events {
        val received = ArrayList<String>()

        @Subscribe
        fun on(event: MessageBundleBuilder) {
            received += event.message
        }
    }

    /** K1: the tutorial opens on the first start, steps through its hints and is not shown again. */
    @Test
    fun tutorialShownOnFirstStartStepsThroughAndEnds() {
        val events = Events().also { EventBus.getDefault().register(it) }
        val main = launch(tutorialSeen = false).get()
        val tour = main.dialog("ShowCaseDialog") as ShowCaseDialog
        val root = tour.requireView()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.caseProgress).visibility)
        assertTrue(root.findViewById<View>(R.id.textClose).width > 0)    // beside Next, not pushed out
        root.findViewById<View>(R.id.textNext).performClick()
        // The first hint is gone; the next ones come, each with its fake list event.
        assertNull(root.findViewById<View>(R.id.caseProgress))
        root.findViewById<View>(R.id.textNext).performClick()
        root.findViewById<View>(R.id.textNext).performClick()
        idle()
        assertEquals(listOf("FAKE_PROGRESS", "FAKE_TRACKS", "FAKE_AMODE"), events.received.map { it.substringAfterLast('.') }
                .filter { it.startsWith("FAKE") })
        // The last hint has no "next"; closing ends the tour.
        assertEquals(View.GONE, root.findViewById<View>(R.id.textNext).visibility)
        root.findViewById<View>(R.id.textClose).performClick()
        idle()
        assertNull(main.dialog("ShowCaseDialog"))
        assertTrue(events.received.contains("air.stellio.player.action.SHOW_CASE_FINISHED"))
        EventBus.getDefault().unregister(events)
        assertNull(launch(tutorialSeen = null).get().dialog("ShowCaseDialog"))
    }

    /** K2: the FAQ lists its questions with their answers; the licences dialog shows the licence text. */
    @Test
    fun faqAndLicenceDialogsShowTheirContent() {
        val activity = open(PrefActivity::class.java).get()
        FAQDialog.newInstance(false).show(activity.supportFragmentManager, "FAQDialog")
        idle()
        val faq = activity.dialog("FAQDialog")!!.requireView().findViewById<ExpandableListView>(R.id.listView)
        val adapter = faq.expandableListAdapter
        val questions = (0 until adapter.groupCount).map { textOf(adapter.getGroupView(it, false, null, faq)) }
        assertEquals(listOf(R.string.faq_bind_code_title, R.string.faq_forget_code_title, R.string.faq_alternative_purchase_title)
                .map { activity.getString(it) }, questions)
        assertTrue(faq.expandGroup(1))
        assertEquals(activity.getString(R.string.faq_forget_code_content), textOf(adapter.getChildView(1, 0, true, null, faq)))
        activity.dialog("FAQDialog")!!.dismiss()

        LicenseDialog.newInstance().show(activity.supportFragmentManager, "LicenseDialog")
        idle()
        val view = activity.dialog("LicenseDialog")!!.requireView()
        assertEquals(activity.getString(R.string.Licenses), view.findViewById<TextView>(R.id.textTitle).text.toString())
        val licence = app.resources.openRawResource(R.raw.license).bufferedReader().readText()
        assertEquals(licence, view.findViewById<TextView>(R.id.textLicense).text.toString())
    }
}
