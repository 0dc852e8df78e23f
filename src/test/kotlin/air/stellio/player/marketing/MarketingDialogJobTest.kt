package air.stellio.player.marketing

import air.stellio.player.R
import air.stellio.player.server.LocalServers
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.marketing.dialogs.MarketingDialog
import io.marketing.dialogs.MarketingDialogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The marketing job: the manager fetches the server's dialogs and shows the one held for the menu. */
@RunWith(RobolectricTestRunner::class)
class MarketingDialogJobTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("marketing_job", 0)

    @Test
    fun serverDialogHeldForTheMenuShowsOnceWithItsTexts() {
        LocalServers.start()
        prefs.edit().clear().commit()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val manager = MarketingDialogManager(activity, prefs, 1, TestDataSupplier())
        manager.checkDialogRequest(loadOnly = false, checkIntent = false)
        var shown: MarketingDialog? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            manager.showPendingDialog()
            shown = activity.supportFragmentManager.findFragmentByTag("MarketingDialog") as MarketingDialog?
            if (shown?.view != null) break
            Thread.sleep(25)
        }
        assertNotNull("no marketing dialog was shown", shown?.view)
        assertEquals("New theme: Redline", shown!!.requireView().findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals(setOf(1), MarketingDialogManager.getShownDialogIds(prefs))
        assertTrue(context.getFileStreamPath("dialog_redline.png").length() > 0)
    }
}
