/*
 * Decides whether a store row shows its installed state or a download path. An item counts as
 * installed when it lists no package names, any listed package is installed, or its theme file
 * exists, and then the button updater runs at once. Otherwise a row with no cached observable for
 * its id gets the download text and goes through canInstallState, while a row that has one goes
 * straight to downloadState.
 */
package air.stellio.player.Activities

import air.stellio.player.R
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Utils.AppPackageUtils

class InstallStateChecker(
    private val adapter: StoreActivity.StoreAdapter,
    private val item: StoreEntryData,
    private val onItemInstalledAndAvailable: InstallButtonUpdater,
    private val holder: StoreActivity.ViewHolder,
    private val canInstallState: ((() -> Unit) -> Unit, () -> Unit) -> Unit,
    private val downloadState: (() -> Unit) -> Unit
) : () -> Unit {

    override fun invoke() {
        checkInstallState()
    }

    fun checkInstallState() {
        // The updater is wrapped as a plain callback so that the download paths receive it.
        val onItemInstalled = {
            onItemInstalledAndAvailable.updateInstallButton()
            Unit
        }

        // nothing to download or already installed
        if (item.packageNames.isEmpty() || item.packageNames.any {
                AppPackageUtils.isInstalled(
                    adapter.storeActivity,
                    it
                )
            } || item.themeFile.exists())
            onItemInstalled()
        else {
            if (!adapter.storeActivity.observableCache.containsKey(item.id)) {
                holder.textInstall.setText(R.string.download)
                canInstallState(downloadState, onItemInstalled)
            } else {
                downloadState(onItemInstalled)
            }
        }
    }
}
