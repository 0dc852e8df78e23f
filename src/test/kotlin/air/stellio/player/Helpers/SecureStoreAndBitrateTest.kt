/*
 * Checks SecurePreferences against the raw "VkPref" file it writes: stored keys and values must
 * not show the plain text, null removes an entry, and an entry that fails to decrypt reads as null
 * and is removed. Also checks AudioLengthHelper's bitrate estimate and the length it reports for a
 * file served by LocalServers.
 */
package air.stellio.player.Helpers

import air.stellio.player.DefaultLogFactory
import air.stellio.player.server.LocalServers
import air.stellio.player.vk.helpers.AudioLengthHelper
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** The encrypted VK preferences, and the bitrates shown for local and VK tracks. */
@RunWith(RobolectricTestRunner::class)
class SecureStoreAndBitrateTest {

    @Test
    fun securePreferencesHideKeysAndValuesAndDropWhatFailsToDecrypt() {
        val context: Context = RuntimeEnvironment.getApplication()
        AppLogger.setLogger(DefaultLogFactory.create().logger) // as App.onCreate does
        val raw = context.getSharedPreferences("VkPref", 0)
        SecurePreferences(context).put("token", "abc123")
        // A new instance reads the value back, so it comes from storage.
        assertEquals("abc123", SecurePreferences(context)["token"])
        val stored = raw.all
        assertEquals(1, stored.size)
        assertFalse(stored.keys.single().contains("token") || (stored.values.single() as String).contains("abc123"))

        val prefs = SecurePreferences(context)
        prefs.put("token", null)
        assertNull(prefs["token"])
        assertTrue(raw.all.isEmpty())

        prefs.put("user", "u1")
        // Replaces the single stored value with one the store did not encrypt itself.
        raw.edit().putString(raw.all.keys.single(), "bm90IGVuY3J5cHRlZA==").commit()
        assertNull(prefs["user"])
        assertTrue(raw.all.isEmpty())
    }

    @Test
    fun bitrateComesFromLengthAndSize() {
        // 8,000,000 bytes over 200 s is 8,000,000 × 8 / 200 = 320,000 bit/s, so 320; a zero length
        // or size gives 0.
        assertEquals(320L, AudioLengthHelper.estimateBitrate(200, 8_000_000))
        assertEquals(0L, AudioLengthHelper.estimateBitrate(0, 8_000_000))
        assertEquals(0L, AudioLengthHelper.estimateBitrate(200, 0))
        val url = LocalServers.start() + "/img/dialog_vk.png"
        // The reported length must equal the byte count actually downloaded from that URL.
        assertEquals(URL(url).readBytes().size.toLong(), AudioLengthHelper.lengthOf(url))
    }
}
