package air.stellio.player.backup.observer

import air.stellio.player.App
import air.stellio.player.Helpers.StellioBackupAgent
import air.stellio.player.backup.events.BackupEvent
import org.greenrobot.eventbus.EventBus

/**
 * Tells that backed-up data changed: Android's backup service is asked to run the backup agent,
 * and a sticky BackupEvent lets the app back up to its folder or offer the backup.
 */
class ChangeNotifier {
    fun notifyChanged(key: String) {
        StellioBackupAgent.notifyDataChanged(App.instance)
        EventBus.getDefault().postSticky(BackupEvent(key))
    }
}
