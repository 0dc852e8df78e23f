/*
 * Feeds download progress values into the dialog. Each value is logged, the dialog is switched to
 * determinate mode, and the value becomes its current progress.
 */
package air.stellio.player

import air.stellio.player.Helpers.AppLogger
import android.app.ProgressDialog
import io.reactivex.functions.Consumer

class ThemeDownloadProgressConsumer(private val dialog: ProgressDialog) : Consumer<Int>{

    override fun accept(integer: Int) {
        AppLogger.logDebug("download theme subscription it = " + integer)
        // Cleared on every value, so even the first update leaves indeterminate mode.
        dialog.isIndeterminate = false
        dialog.progress = integer
    }
}
