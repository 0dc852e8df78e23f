/*
 * Checks which service start the headset mini service asks for when headset-plug and Bluetooth
 * broadcasts arrive: an unplug (state 0) must start nothing, while a plug (state 1) and an ACL
 * connection must each start PlayingService with ACTION_PLAY.
 */
package air.stellio.player.Services

import air.stellio.player.App
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plugging a headset in while the player is closed starts playback (preference headsetpluggedplay). */
@RunWith(RobolectricTestRunner::class)
class HeadsetAutoPlayTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun plug(state: Int) {
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))
        // Robolectric holds the main looper paused, so broadcast receivers only run once it is
        // drained here, before the caller checks for a started service.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun headsetPlugOrBluetoothStartsThePlayer() {
        // commit writes synchronously, so the preference is already set when the service is
        // created.
        App.pref.edit().putBoolean("bluetoothcon", true).commit()
        Robolectric.buildService(HeadsetMiniService::class.java).create()
        plug(0)
        assertNull(shadowOf(app).nextStartedService)
        plug(1)
        assertEquals(PlayingService.ACTION_PLAY, shadowOf(app).nextStartedService.action)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService takes the oldest recorded start off the list, and the plug's start
        // was already taken above, so this one comes from the Bluetooth broadcast.
        val started = shadowOf(app).nextStartedService
        assertEquals(PlayingService::class.java.name, started.component?.className)
        assertEquals(PlayingService.ACTION_PLAY, started.action)
    }
}
