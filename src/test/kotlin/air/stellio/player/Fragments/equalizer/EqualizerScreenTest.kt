/*
 * Drives the equalizer screen on a 360x640 dp xhdpi layout: sliders are moved by setting their
 * progress and calling the current tab fragment's listener as a touch would, and the value is read
 * back from App.pref under "equal" plus the band number. Other tests check that the banner ends
 * above the tab bar and that loading the BASS plugins shows no toast.
 */
package air.stellio.player.Fragments.equalizer

import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.App
import air.stellio.player.R
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The equalizer's sliders, its banner, and the engine start they play through. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EqualizerScreenTest {

    /** A drag as the slider reports it to the tab's fragment, its listener. */
    private fun drag(host: EqualizerHostFragment, id: Int, to: Int) {
        // The slider is looked up in the whole host view, and requireView throws if that view is
        // not created yet.
        val seek = host.requireView().findViewById<SeekBar>(id)
        seek.progress = to
        (host.currentFragment as SeekBar.OnSeekBarChangeListener).apply { onProgressChanged(seek, to, true); onStopTrackingTouch(seek) }
    }

    @Test
    fun movedSlidersAreKeptUnderTheirBand() {
        val activity = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.content) as EqualizerHostFragment
        drag(host, R.id.seekEqual3, 70)
        assertEquals(70, App.pref.getInt("equal3", 0))
        // Idling after the switch lets tab 2's fragment attach, so currentFragment is the listener
        // of its equal20 slider.
        host.tabHost.currentTab = 2
        shadowOf(Looper.getMainLooper()).idle()
        drag(host, R.id.equal20, 130)
        assertEquals(130, App.pref.getInt("equal20", 0))
    }

    @Test
    fun bannerHidesNoControl() {
        App.pref.edit().putInt("session_num", 5).commit()
        val activity = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val banner = activity.adController!!.getBannerView()!!
        // The banner's bottom, in window coordinates, must sit at or above the tab bar's top.
        assertTrue(top(banner) + banner.height <= top(activity.findViewById<View>(android.R.id.tabs)!!))
    }

    @Test
    fun engineStartLoadsEveryPlugin() {
        App.instance.applicationInfo.nativeLibraryDir = File(App.instance.dataDir, "lib").path
        App.loadBassPlugins(App.instance)
        // Any toast shown while loading the plugins fails the test.
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
