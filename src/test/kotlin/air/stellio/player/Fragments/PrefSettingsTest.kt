/*
 * Drives the settings screen under Robolectric: tests find a row by its title, click it or its
 * dialog, then check the value in App.pref and the ACTION_SETTINGS start command sent to
 * PlayingService with the changed key in "Stellio.Key". Other tests check a section opening, the
 * rotation lock, the lock screen activity, and PrefFragment's readers that turn stored list
 * positions into language, charset and folder values. AbsAudiosAdapter's top field is static, so
 * its test sets it back at the end.
 */
package air.stellio.player.Fragments

import air.stellio.player.Activities.LockScreenActivity
import air.stellio.player.Activities.PrefActivity
import air.stellio.player.Adapters.AbsAudiosAdapter
import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Views.Compound.CompoundCheckboxPref
import air.stellio.player.Views.Compound.CompoundSeekPref
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen storing a choice under the key the rest of the program reads. */
@RunWith(RobolectricTestRunner::class)
class PrefSettingsTest {

    /**
     * Depth-first search in child order: a CompoundCheckboxPref or CompoundSeekPref is returned as
     * soon as any TextView inside it holds exactly the title, so the row itself is clicked rather
     * than its label; null when nothing matches.
     */
    private fun rowTitled(view: View, title: String): View? {
        if ((view is CompoundCheckboxPref || view is CompoundSeekPref) && view.findTexts().contains(title)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) rowTitled(view.getChildAt(i), title)?.let { return it }
        return null
    }

    /**
     * Collects the text of every TextView in the subtree, children in order; other leaf views add
     * nothing.
     */
    private fun View.findTexts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findTexts() }
        else -> emptyList()
    }

    @Test
    fun lockScreenSettingIsStoredAndToldToTheService() {
        val activity = Robolectric.buildActivity(PrefActivity::class.java).setup().get()
        val row = rowTitled(activity.window.decorView, activity.getString(R.string.settings_lockscreen))!!
        // Reading the value first lets the check hold whatever the default or an earlier value is,
        // since the click is expected to flip it.
        val before = App.pref.getBoolean("lockscreen", false)
        row.performClick()
        assertEquals(!before, App.pref.getBoolean("lockscreen", false))
        // nextStartedService hands out the oldest start intent not yet taken, so the click must
        // have started the service with the settings action.
        val told = shadowOf(activity.application).nextStartedService
        assertEquals(PlayingService.ACTION_SETTINGS, told.action)
        assertEquals("lockscreen", told.getStringExtra("Stellio.Key"))
    }

    @Test
    fun aSectionOpensToShowItsRows() {
        val activity = Robolectric.buildActivity(PrefActivity::class.java).setup().get()
        // The first child of linearPrefs is taken as a section, with linearItem as its header and
        // linearContainer holding its rows.
        val section = activity.findViewById<ViewGroup>(R.id.linearPrefs)!!.getChildAt(0)
        section.findViewById<View>(R.id.linearItem).performClick()
        // One second of main-looper time lets the opening run to its end before the height is
        // read; a height above zero means the rows are shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(section.findViewById<View>(R.id.linearContainer).height > 0)
    }

    @Test
    fun shakeSensitivityIsStoredAndToldToTheService() {
        val activity = Robolectric.buildActivity(PrefActivity::class.java).setup().get()
        rowTitled(activity.window.decorView, activity.getString(R.string.settings_shake))!!.performClick()
        // The click adds the dialog fragment; idling lets that transaction run so the tag lookup
        // finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PrefSeekDialog")!!.requireView()
        // The slider's value is expected under "sensor_value" after OK, along with a settings
        // command naming that key.
        dialog.findViewById<android.widget.SeekBar>(R.id.seekBar).progress = 4
        dialog.findViewById<View>(R.id.buttonOk).performClick()
        assertEquals(4, App.pref.getInt("sensor_value", 0))
        val told = shadowOf(activity.application).nextStartedService
        assertEquals(listOf(PlayingService.ACTION_SETTINGS, "sensor_value"), listOf(told.action, told.getStringExtra("Stellio.Key")))
    }

    @Test
    fun rowFieldsAndTheRotationLockReachTheirHooks() {
        val activity = Robolectric.buildActivity(PrefActivity::class.java).setup().get()
        // Clicking the rotation row is expected to request portrait orientation from the activity.
        activity.findViewById<View>(R.id.prefAutoRotate)!!.performClick()
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        activity.findViewById<View>(R.id.prefTopField)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PrefDialog")!!.requireView()
        val fields = dialog.findViewById<android.widget.ListView>(R.id.listView)
        fields.performItemClick(fields.adapter.getView(5, null, fields), 5, 0)     // Album
        // topFieldPos is a private static field, read by reflection; getInt(null) needs no
        // instance.
        val top = AbsAudiosAdapter::class.java.getDeclaredField("topFieldPos").apply { isAccessible = true }
        // Choosing row 5 stores 5 both in "topfield_pos" and in the adapter's static field.
        assertEquals(listOf(5, 5), listOf(App.pref.getInt("topfield_pos", 1), top.getInt(null)))
        AbsAudiosAdapter.setTopField(1)     // shared by every adapter of this process
    }

    @Test
    fun lockScreenOpensOverTheKeyguard() {
        // The host's part: the folder the installer unpacks native libraries into.
        App.instance.applicationInfo.nativeLibraryDir = java.io.File(App.instance.dataDir, "lib").apply { mkdirs() }.path
        // commit writes at once, so the activity built next already reads the lock screen as on.
        App.pref.edit().putBoolean("lockscreen", true).commit()
        val controller = Robolectric.buildActivity(LockScreenActivity::class.java).setup()
        val activity = controller.get()
        assertFalse(activity.isFinishing)
        // It is shown over the keyguard.
        assertTrue(activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        // The system ends the service it bound with the test's application.
        controller.destroy()
        // The safe call does nothing when no service instance exists.
        PlayingService.instance?.onDestroy()
    }

    @Test
    fun listChoicesTranslateToWhatTheProgramUses() {
        val codes = App.instance.resources.getStringArray(R.array.pref_language_codes)
        // Stores the position of the first non-empty code, so getLanguage must return that very
        // code.
        App.pref.edit().putInt("language_pos", codes.indexOfFirst { it.isNotEmpty() }).commit()
        assertEquals(codes.first { it.isNotEmpty() }, PrefFragment.getLanguage())
        // The first, "auto", entry of a charset list leaves tags as read whatever name is stored.
        App.pref.edit().putInt("encoding_pos", 0).putString("encoding", "UTF-8").commit()
        assertNull(PrefFragment.getEncoding(App.pref))
        // Any other position returns the stored charset name as it is.
        App.pref.edit().putInt("encoding_pos", 2).putString("encoding", "windows-1251").commit()
        assertEquals("windows-1251", PrefFragment.getEncoding(App.pref))
        // With nothing stored, the folder list is just the root path.
        assertTrue(PrefFragment.getMusicFolders() == listOf("/"))
    }
}
