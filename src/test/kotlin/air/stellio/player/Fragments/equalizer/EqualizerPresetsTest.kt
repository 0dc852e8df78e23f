package air.stellio.player.Fragments.equalizer

import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.App
import air.stellio.player.Helpers.component
import air.stellio.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The equalizer screen saving, choosing and deleting presets, and the band scale they rest on. */
@RunWith(RobolectricTestRunner::class)
class EqualizerPresetsTest {

    private fun host() = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentById(R.id.content) as EqualizerHostFragment

    @Test
    fun presetIsSavedChosenKeptAcrossRestartAndDeleted() {
        App.pref.edit().putInt("equal0", 80).putBoolean("btnPro", true).commit()
        host().createPlaylist("Mine")
        assertTrue(component.presetExists("Mine"))

        // Flatten the bands, then choose the saved preset: its values come back into the prefs.
        App.pref.edit().putInt("equal0", 50).putBoolean("btnPro", false).commit()
        val saved = component.getPresets().single { it.name == "Mine" }
        host().onPresetSelected(saved, 0)
        assertEquals(80, App.pref.getInt("equal0", 0))
        assertTrue(App.pref.getBoolean("btnPro", false))

        // A restarted screen shows the chosen preset's name.
        assertEquals("Mine", host().editPresets.text.toString())

        host().onPresetDeleted("Mine")
        assertFalse(component.presetExists("Mine"))
    }

    @Test
    fun bandProgressMapsOntoDecibelsAndSameNameReplaces() {
        assertEquals(-15f, EqualizerBandsFragment.progressToDb(0f), 0f)
        assertEquals(0f, EqualizerBandsFragment.progressToDb(50f), 0f)
        assertEquals(15f, EqualizerBandsFragment.progressToDb(100f), 1e-4f)

        // Saving under an existing name overwrites that preset instead of adding another.
        val host = host()
        App.pref.edit().putInt("equal3", 10).commit()
        host.createPlaylist("Rock")
        App.pref.edit().putInt("equal3", 90).commit()
        host.createPlaylist("Rock")
        val rocks = component.getPresets().filter { it.name == "Rock" }
        assertEquals(1, rocks.size)
        assertEquals(90, rocks[0].band3)
        assertEquals(component.presetsCount - 1, App.pref.getInt(EqualizerHostFragment.presetPosKey, -1))
    }
}
