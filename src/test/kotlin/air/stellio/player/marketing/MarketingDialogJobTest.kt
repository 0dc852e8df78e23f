package air.stellio.player.marketing

import air.stellio.player.App
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.server.LocalServers
import air.stellio.player.store.StoreJobsTest.Companion.waitFor
import android.content.Context
import android.widget.TextView
import io.marketing.dialogs.MarketingDialog
import io.marketing.dialogs.MarketingDialogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The marketing job: the main screen fetches the server's dialogs and shows the one held for a menu choice. */
@RunWith(RobolectricTestRunner::class)
class MarketingDialogJobTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun serverDialogHeldForTheMenuShowsOnceWithItsTexts() {
        LocalServers.start()
        App.instance.applicationInfo.nativeLibraryDir = java.io.File(App.instance.dataDir, "lib").apply { mkdirs() }.path
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun shown() = main.supportFragmentManager.findFragmentByTag("MarketingDialog") as MarketingDialog?
        // Once the dialogs are fetched, choosing a menu item shows the one held for it.
        waitFor {
            if (App.pref.contains("check_dialog_last_time")) main.menuFragment.selectItem(R.id.menuAlbums, false)
            shown()?.view != null
        }
        assertEquals("New theme: Redline", shown()!!.requireView().findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals(setOf(1), MarketingDialogManager.getShownDialogIds(App.pref))
        assertTrue(context.getFileStreamPath("dialog_redline.png").length() > 0)
    }
}
