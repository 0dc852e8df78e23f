/*
 * On a theme download error, shows the error toast through Errors and then dismisses the progress
 * dialog so it does not stay open.
 */
package air.stellio.player

import air.stellio.player.Utils.Errors
import android.app.ProgressDialog
import io.reactivex.functions.Consumer

class ThemeDownloadErrorConsumer(private val dialog: ProgressDialog) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Errors.toastErrorHandler(e)
        dialog.dismiss()
    }
}
