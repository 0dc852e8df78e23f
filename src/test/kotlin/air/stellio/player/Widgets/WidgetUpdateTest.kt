/*
 * Drives the 4x1 widget through Robolectric's widget shadows. A placed widget receives an update
 * broadcast and is drawn from the last-track values in App.pref. Its settings screen writes a
 * preference for that widget and redraws it. Each test idles the main looper after the trigger, so
 * the queued drawing runs before any view is read.
 */
package air.stellio.player.Widgets

import air.stellio.player.Activities.WPref4x1_1Activity
import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A placed widget drawn from the last track the service saved, its buttons addressed to the service. */
@RunWith(RobolectricTestRunner::class)
class WidgetUpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun updateShowsLastTrackAndButtonsStartTheService() {
        // index_track is zero-based, so track 1 of 4 is shown as 2 of 4.
        App.pref.edit().putString("last_title", "Blue Song").putString("last_artist", "The Band")
                .putInt("last_tracks_count", 4).putInt("index_track", 1).commit()
        val manager = AppWidgetManager.getInstance(app)
        val ids = shadowOf(manager).createWidgets(Widget4x1_1::class.java, R.layout.widget_4x1_1, 1)
        // The update broadcast names this widget's provider and ids, as the system sends it for a
        // newly placed widget.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(ComponentName(app, Widget4x1_1::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        shadowOf(Looper.getMainLooper()).idle()

        val view = shadowOf(manager).getViewFor(ids[0])
        val texts = listOf(R.id.widgetTitle, R.id.widgetArtist, R.id.textCount)
                .map { view.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Blue Song", "The Band"), texts.take(2))
        assertEquals("2 ${app.getString(R.string.of)} 4", texts[2])

        // Fires the next button's pending intent. It must start PlayingService with the next
        // action and carry the widget's class name in _from_widget.
        view.findViewById<View>(R.id.widgetNext).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals("air.stellio.player.action.next", started.action)
        assertEquals(PlayingService::class.java.name, started.component!!.className)
        assertEquals("Widget4x1_1", started.getStringExtra("_from_widget"))
    }

    @Test
    fun widgetSettingsAreStoredForThatWidgetAndRedrawIt() {
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidgets(Widget4x1_1::class.java, R.layout.widget_4x1_1, 1)[0]
        val settings = Robolectric.buildActivity(WPref4x1_1Activity::class.java).setup().get()
        // Unchecking the cover box stores Widget4x1_1_showCover as false and redraws the widget,
        // which hides the album view.
        settings.checkCover.isChecked = false
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, App.pref.getBoolean("Widget4x1_1_showCover", true))
        assertEquals(View.GONE, shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widgetAlbum).visibility)
    }
}
