/*
 * Puts a row's button in update mode: labels it "update" and rebinds it so a tap downloads, and a
 * finished install re-runs InstallButtonUpdater.
 */
package air.stellio.player.Activities

import air.stellio.player.R

/**
 * From InstallButtonUpdater
 */
class UpdateStateFunction(val outer: InstallButtonUpdater) : () -> Unit {

    override fun invoke() {
        showUpdateState()
    }

    fun showUpdateState() {
        outer.holder.textInstall.setText(R.string.update)
        outer.canInstallState(DownloadStateReference(this), ItemInstalledReference(this))
    }
}
