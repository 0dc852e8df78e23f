/*
 * When a cached update is known, the update check runs at once with true. Otherwise runOnce, under
 * the "check_player_version_and_themes" key, queues a check that passes false.
 */
package air.stellio.player

import air.stellio.player.Fragments.local.runOnce
import air.stellio.player.Helpers.InstallApkHelper

class CheckPlayerVersionRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        if (InstallApkHelper.isCachedUpdateAvailable())
            activity.checkPlayerAndThemeUpdates(true)
        else runOnce(OnPlayerVersionCheckFailedAction(activity), "check_player_version_and_themes")
    }
}
