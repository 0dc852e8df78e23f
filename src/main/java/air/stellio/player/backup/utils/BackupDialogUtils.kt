/*
 * Decides when to offer the backup prompt and shows it, keeping a display counter, last-display
 * timestamp, suppression flag and first-time flag in shared preferences. showDialogIfNeeded clears
 * any sticky BackupEvent, asks shouldShowDialog, records the display, then shows a SureDialog
 * whose callback enables backup through BackupComponentProvider. The prompt is blocked once backup
 * is on, the flag is set, three displays have been recorded, or too little time has passed since
 * the last one.
 */
package air.stellio.player.backup.utils

import air.stellio.player.Dialogs.SureDialog
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.backup.BackupComponentProvider
import air.stellio.player.backup.events.BackupEvent
import android.content.SharedPreferences
import androidx.fragment.app.FragmentManager
import io.marketing.dialogs.MarketingDialogsConfig
import org.greenrobot.eventbus.EventBus

object BackupDialogUtils {

    /**
     * Read once, when the object is first initialised; later values from the config are not picked
     * up.
     */
    private val minDisplayInterval = MarketingDialogsConfig.getDisplayInterval()

    private val preferences: SharedPreferences get() = BackupComponentProvider.getPrefs()

    private val currentTime: Long get() = System.currentTimeMillis()

    /**
     * Zeroes the counter and stamps the current time, so after a reset the full interval must pass
     * again before the prompt can return.
     */
    private fun resetDialogPreferences() {
        AppLogger.logDebug("#BackupVkDb resetDialogPreferences")
        preferences.edit()
            .putInt("backup_dialog_display_count", 0)
            .putBoolean("backup_dialog_is_enabled", false)
            .putLong("backup_dialog_last_display_time", currentTime)
            .apply()
    }

    private fun showDialog(fragmentManager: FragmentManager) {
        val message = String.format(
            ResourcesHelper.getString(R.string.backup_dialog_subtitle),
            BackupHelper.getSubtitleArgument()
        )

        SureDialog.newInstance(
            "backup_dialog_is_enabled",
            ResourcesHelper.getString(R.string.backup_dialog_title),
            0,
            subtitle = message,
            defaultCheckboxValue = false
        ).apply {
            isCancelable = true
            setCallback { BackupComponentProvider.enableAndNotify() }
            show(fragmentManager, BackupDialogUtils::class.java.simpleName)
        }
    }

    private fun updateDisplayState() {
        // Each recorded display adds one; after the third, the count is 3 and shouldShowDialog
        // returns false.
        val currentCount = preferences.getInt("backup_dialog_display_count", 0)
        preferences.edit()
            .putInt("backup_dialog_display_count", currentCount + 1)
            .putLong("backup_dialog_last_display_time", currentTime)
            .putBoolean("backup_dialog_is_need_show_first_time", false)
            .apply()
    }

    fun markFirstTimeShown() {
        preferences.edit()
            .putBoolean("backup_dialog_is_need_show_first_time", false)
            .apply()
    }

    fun shouldShowDialog(): Boolean {
        val isBackupEnabled = BackupComponentProvider.isEnabled()
        val isBackupDialogDisabled = preferences.getBoolean(
            "backup_dialog_is_enabled", false
        )
        val displayCount = preferences.getInt(
            "backup_dialog_display_count", 0
        )
        val lastDisplayTime = preferences.getLong(
            "backup_dialog_last_display_time", 0L
        )

        AppLogger.logDebug(
            "#BackupVkDb isBackupEnabled = $isBackupEnabled, " +
                    "isBackupDialogDisabled = $isBackupDialogDisabled, " +
                    "displayCount = $displayCount, " +
                    "lastDisplayTime = $lastDisplayTime"
        )

        // The dialog is shown at most 3 times
        if (isBackupEnabled ||
            isBackupDialogDisabled ||
            displayCount >= 3
        ) {
            return false
        }
        // With default preferences lastDisplayTime is 0, so the difference is the whole current
        // epoch time in milliseconds and the first check passes for any smaller interval.
        val timeSinceLastDisplay = currentTime - lastDisplayTime
        return timeSinceLastDisplay >= minDisplayInterval
    }

    fun isNeedShowFirstTime(): Boolean {
        // Stays true until markFirstTimeShown or a recorded display writes false.
        return preferences.getBoolean("backup_dialog_is_need_show_first_time", true)
    }

    fun resetDialogIfBackupDisabled() {
        if (!BackupComponentProvider.isEnabled()) {
            resetDialogPreferences()
        }
    }

    fun showDialogIfNeeded(fragmentManager: FragmentManager) {
        AppLogger.logDebug("#BackupVkDb showDialogIfNeed")
        // The sticky BackupEvent is removed on every call, whether or not the prompt is then
        // shown.
        EventBus.getDefault().removeStickyEvent(BackupEvent::class.java)
        if (shouldShowDialog()) {
            // Recorded before showing, so every call that passes the check uses up one of the
            // three displays.
            updateDisplayState()
            showDialog(fragmentManager)
        }
    }
}
