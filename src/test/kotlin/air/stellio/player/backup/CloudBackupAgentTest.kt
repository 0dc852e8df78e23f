package air.stellio.player.backup

import air.stellio.player.Helpers.StellioBackupAgent
import air.stellio.player.Helpers.securePreferences
import android.app.backup.BackupHelperDispatcher
import android.app.backup.BackupManager
import android.app.backup.FileBackupHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * J2, the app's side of Android's cloud backup: a change to backed-up data asks the backup service
 * to run the agent. (The agent's file helpers work in native code, which Robolectric's backup
 * shadows leave out, so what they write is not seen here; the files they name are.)
 */
@RunWith(RobolectricTestRunner::class)
// The (empty) package gives this class a sandbox of its own: the app's one-per-process databases,
// whose files the backup compares, are this test's and not those of an earlier one.
@Config(instrumentedPackages = ["air.stellio.player.backup.cloud"])
class CloudBackupAgentTest {
    @Test
    fun changingTheSecureKeysAsksAndroidForABackup() {
        val manager = shadowOf(BackupManager(RuntimeEnvironment.getApplication()))
        val before = manager.dataChangedCount
        // A theme key or the VK account, as the store and the VK sign-in store them.
        securePreferences.put("redline_key", "ok")
        assertEquals(before + 1, manager.dataChangedCount)
    }

    @Test
    fun agentFileHelperNamesBothDatabases() {
        val agent = Robolectric.buildBackupAgent(StellioBackupAgent::class.java).create().get()
        fun field(of: Any, type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }.get(of)
        val helpers = field(agent.dispatcher, BackupHelperDispatcher::class.java, "mHelpers") as Map<*, *>
        // FileBackupHelper reads each name relative to the files folder
        val files = (field(helpers["databases"]!!, FileBackupHelper::class.java, "mFiles") as Array<*>)
                .map { File(agent.filesDir, it as String).canonicalFile }
        assertEquals(listOf("others.db", "playlist.db").map { agent.getDatabasePath(it).canonicalFile }, files)
    }
}
