package air.stellio.player.backup

import air.stellio.player.Helpers.securePreferences
import android.app.backup.BackupManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J2, the app's side of Android's cloud backup: a change to backed-up data asks the backup service
 * to run the agent. (The agent's file helpers work in native code, which Robolectric's backup
 * shadows leave out, so what they write is not seen here.)
 */
@RunWith(RobolectricTestRunner::class)
// The (empty) package gives this class a sandbox of its own: the app's one-per-process databases,
// whose files the backup compares, are this test's and not those of an earlier one.
@Config(instrumentedPackages = ["air.stellio.player.backup.cloud"])
class CloudBackupAgentTest {
    @Test
    fun changingTheSecureKeysAsksAndroidForABackup() {
        val manager = shadowOf(BackupManager(RuntimeEnvironment.getApplication()))
        assertEquals(0, manager.dataChangedCount)
        // A theme key or the VK account, as the store and the VK sign-in store them.
        securePreferences.put("redline_key", "ok")
        assertEquals(1, manager.dataChangedCount)
    }
}
