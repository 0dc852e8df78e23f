/*
 * Checks the store list, a free theme's page, the update offer at start, the theme update check
 * and the activation-code dialog, all against the local server that the LocalServerTest base class
 * brings. Each test builds real activities with Robolectric, and their results arrive through
 * background jobs. So the tests call the companion's waitFor, which idles the main looper until a
 * condition holds. The row and texts helpers read what the store's adapter would show, without
 * laying out the RecyclerView. The other test classes in this package import waitFor from here.
 */
package air.stellio.player.store

import air.stellio.player.host.LocalServerTest
import air.stellio.player.Activities.ApkUrlsHolder
import air.stellio.player.Activities.PickThemeActivity
import air.stellio.player.Activities.StoreActivity
import air.stellio.player.Activities.StoreEntryActivity
import air.stellio.player.Activities.getVersionCode
import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Dialogs.ActivationCodeDialog
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.MainActivity
import air.stellio.player.R
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The store, update and activation jobs against the stand-in server. The extra instrumented
 * package gives this class a sandbox of its own, so StellioApi reads the server's address.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["air.stellio.player.server"])
class StoreJobsTest : LocalServerTest() {
    /**
     * These helpers sit in the companion so other test classes can import them statically.
     * ThemeBuyPartnerTest and LicenceAndAdsTest both use waitFor.
     */
    companion object {
        /** Idles the main looper until done() holds, for at most ten seconds. */
        fun waitFor(done: () -> Boolean) {
            // 400 rounds with a 25 ms sleep give the ten-second limit. The main looper is idled
            // before each check, so results posted back to the main thread are handled before
            // done() looks at them. A condition that already holds returns after one idle, with no
            // sleep.
            for (i in 0 until 400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(25)
            }
            // A timeout is thrown as an AssertionError, so the test fails like any other assertion
            // instead of hanging.
            throw AssertionError("timed out")
        }

        /** The row the store's adapter binds for position. */
        fun row(list: RecyclerView, position: Int): View = list.adapter!!.let { adapter ->
            adapter.createViewHolder(list, adapter.getItemViewType(position))
                    .also { adapter.bindViewHolder(it, position) }.itemView
        }

        /**
         * Collects text depth-first, in child order. Buttons are TextViews, so their labels count
         * too. Image views and any other view that is neither TextView nor ViewGroup add nothing.
         */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    @Test
    fun storeListsTheServersEntries() {
        // setup() takes the activity to the resumed state. The entries come from the server later,
        // so the list is only read after waitFor sees items in the adapter.
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // The count of 4 covers every adapter position, including any heading row, which is why
        // "Themes" is looked for among the rows' texts.
        assertEquals(4, list.adapter!!.itemCount)
        // row() makes and binds a new holder on each call, so reading a position again gives a
        // freshly bound view.
        val shown = (0 until 4).flatMap { texts(row(list, it)) }
        assertTrue(shown.toString(), "Redline" in shown && "Classic" in shown && "Themes" in shown)
        // Rows are as high as their content, so several show at once.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(list, 0).layoutParams.height)
        // The built-in skin's row opens the light/dark picker; a row's title opens its page, named after it.
        row(list, 0).findViewById<View>(R.id.checkStoreItemContainer).performClick()
        // nextStartedActivity takes the oldest intent from the shadow's queue of started intents,
        // so each call sees the next launch.
        assertEquals(PickThemeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        row(list, 2).findViewById<View>(R.id.frameClickTitle).performClick()
        // Robolectric does not launch the started intent itself, so it is handed to a new
        // StoreEntryActivity by hand.
        val page = Robolectric.buildActivity(StoreEntryActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Redline", page.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun freeThemePageOffersItsButtonAndAppliesTheTheme() {
        // Putting another theme in use first makes the final themeId check show that the button
        // applied Classic's style.
        App.instance.loadDefaultTheme(R.style.ThemeBase)     // another theme is in use
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // Classic's row is found by its text rather than by a fixed position. first() throws if no
        // row shows it, which fails the test.
        val position = (0 until list.adapter!!.itemCount).first { "Classic" in texts(row(list, it)) }
        row(list, position).findViewById<View>(R.id.frameClickTitle).performClick()
        val page = Robolectric.buildActivity(StoreEntryActivity::class.java, shadowOf(store).nextStartedActivity).setup().get()
        // The button shows with its label; applying the theme closes the page.
        assertTrue(page.purchaseButton().isShown && page.statusText().isShown)
        // The label is the apply string, so the page offers to apply the free theme rather than to
        // buy it.
        assertEquals(page.getString(R.string.apply), page.statusText().text.toString())
        page.purchaseButton().performClick()
        assertTrue(page.isFinishing)
        // By this assertion, applying Classic sets Skin1_jfrost as the app's theme.
        assertEquals(R.style.Skin1_jfrost, App.instance.themeId)
    }

    @Test
    fun newerPlayerBuildIsOfferedAfterStart() {
        // The same native library folder is set as in LicenceAndAdsTest, so starting MainActivity
        // finds a path for the playback plug-ins.
        App.instance.applicationInfo.nativeLibraryDir = java.io.File(App.instance.dataDir, "lib").apply { mkdirs() }.path
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The test waits for the dialog's view, not just the fragment, because the checkbox is
        // looked up in that view.
        waitFor { main.supportFragmentManager.findFragmentByTag("UpdateSureDialog")?.view != null }
        // Unticking "Check for updates automatically": at the next start, a downloaded update is not offered again.
        main.supportFragmentManager.findFragmentByTag("UpdateSureDialog")!!.requireView().findViewById<CompoundButton>(R.id.checkBox).performClick()
        // Storing the current build number under this key poses as an update that was already
        // downloaded.
        App.pref.edit().putInt("update_from_cache_available", getVersionCode()).commit()
        // With automatic checks now off, a second start must leave the key as it is. The assertion
        // below reads it back after idling the looper.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(getVersionCode(), App.pref.getInt("update_from_cache_available", 0))
    }

    @Test
    fun themeUpdateFoundOnlyWhenTheListHasANewerBuild() {
        // checkNeedUpdate returns a stream; blockingFirst waits for its first value.
        val holder = ApkUrlsHolder()
        // The Redline skin is installed at build 30. true means the server's list holds a newer
        // build for it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "io.stellio.player.skin.redline"
            versionCode = 30
        })
        assertTrue(holder.checkNeedUpdate(listOf("io.stellio.player.skin.redline"), "redline").blockingFirst())
        // Not installed: the stored build number of the downloaded theme counts.
        App.pref.edit().putInt("build_number_theme_jblack", 6).commit()
        assertFalse(holder.checkNeedUpdate(listOf("io.stellio.player.skin.jblack"), "jblack").blockingFirst())
    }

    @Test
    fun activationCodeRefusedByTheServerUnlocksNothing() {
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val dialog = ActivationCodeDialog.newInstance("test")
        dialog.show(activity.supportFragmentManager, "code")
        shadowOf(Looper.getMainLooper()).idle()
        val view = dialog.requireView()
        val changed = view.findViewById<View>(R.id.textChanged)
        // A short code is entered first. After the click and an idle, textChanged stays INVISIBLE.
        view.findViewById<EditText>(R.id.editNewPlaylist).setText("ab12-CD34")
        view.findViewById<View>(R.id.buttonCheck).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, changed.visibility)
        // This link opens the BoundKeyDialog, found by its tag below.
        view.findViewById<View>(R.id.textLinked).performClick()     // "Where do I find my key?"
        val bound = activity.supportFragmentManager.findFragmentByTag("BoundKeyDialog")!!.requireView()
        assertTrue(bound.findViewById<View>(R.id.linearGoogle).isShown)
        assertEquals(activity.getString(R.string.bound_key), bound.findViewById<TextView>(R.id.textTitle).text.toString())
        // The full code with spaces around it is sent to the server. textChanged becomes visible
        // only when the answer arrives, hence waitFor.
        view.findViewById<EditText>(R.id.editNewPlaylist).setText(" ab12-CD34-ef56-GH78 ")
        view.findViewById<View>(R.id.buttonCheck).performClick()
        waitFor { changed.visibility == View.VISIBLE }
        // Both checks show that the refusal leaves the licence and the stored "promo" value as
        // they were.
        assertNotEquals(ResolvedLicense.Unlocked, App.instance.resolvedLicense)
        assertNotEquals("ok", securePreferences["promo"])
    }
}
