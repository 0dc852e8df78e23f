package air.stellio.player.host

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowPausedLooper

/**
 * The host between two tests: what a finished test's background threads (the app's startup work on
 * the io scheduler) post to the main thread after it ended is dropped before the next test's app
 * starts, as a finished process's messages would be.
 */
class DropLeftoverMessages : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Thread.sleep(50)
        ShadowPausedLooper.resetLoopers()
    }
}
