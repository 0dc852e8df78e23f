package air.stellio.player.host

import air.stellio.player.Services.PlayingService
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowPausedLooper

/**
 * The host between two tests: what a finished test's background threads (the app's startup work on
 * the io scheduler) post to the main thread after it ended is dropped before the next test's app
 * starts, as a finished process's messages would be; nor does the new process know the old one's service.
 */
class DropLeftoverMessages : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Thread.sleep(50)
        ShadowPausedLooper.resetLoopers()
        PlayingService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
