/*
 * Runs after a successful download: reports the item as ready, then may tap the install button
 * itself.
 */
package air.stellio.player.Activities

import io.reactivex.functions.Action

/**
 * From StartDownloadFunction
 */
class InstallCompleteAction(private val outer: StartDownloadFunction,
        private val onItemInstalledAndAvailable: () -> Unit,
        private val hasMultiple: Boolean) : Action {

    override fun run() {
        onItemInstalledAndAvailable()
        // The auto-tap needs zero purchased SKUs now and at most one when the download began.
        if (outer.storeAdapter.storeActivity.purchasedSkus.size == 0 && !hasMultiple) {
            outer.holder.textInstall.performClick()
        }
    }
}
