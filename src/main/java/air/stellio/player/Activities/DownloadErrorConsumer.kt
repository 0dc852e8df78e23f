/*
 * Handles a failed download: shows the error as a toast, relabels the install button as download
 * and rebinds it so the next tap restarts the same download.
 */
package air.stellio.player.Activities

import air.stellio.player.R
import air.stellio.player.Utils.Errors
import io.reactivex.functions.Consumer

/**
 * From StartDownloadFunction
 */
class DownloadErrorConsumer(private val outer: StartDownloadFunction,
        private val onItemInstalledAndAvailable: () -> Unit
) : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        Errors.toastErrorHandler(it)
        outer.holder.textInstall.setText(R.string.download)
        outer.canInstallState({ onItemInstalled -> outer(onItemInstalled) }, onItemInstalledAndAvailable)
    }
}
