/*
 * Final step after lyrics loading. When no items were added it shows the stored error, or a
 * nothing-found message with a pull-to-refresh hint. When exactly one item was added it saves that
 * item asynchronously. In every case it then hides the loading indicator, and with two or more
 * items nothing is saved.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R

import io.reactivex.functions.Action

import kotlin.jvm.internal.Ref

internal class RefreshRunnable(
    private val dialog: LyricsDialog,
    private val error: Ref.ObjectRef<Throwable?>
) : Action {
    override fun run() {
        if (dialog.lyricsContainer.childCount == 0) {
            if (error.element != null) {
                dialog.onError(error.element!!)
            } else {
                val extraText = dialog.getString(R.string.pull_to_refresh)

                dialog.showError(R.string.nothing_found, extraText)
            }
        } else if (dialog.lyricsContainer.childCount == 1) {
            dialog.doAsync({
                dialog.lyricsManager.saveLyricsAll(dialog.lyricsItems[0])
            }).invoke()
        }
        dialog.hideLoadingDelayed()
    }
}
