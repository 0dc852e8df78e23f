package air.stellio.player.Activities

import air.stellio.player.R

/**
 * From ItemInstalledFunction
 */
class UpdateStateFunction(val outer: ItemInstalledFunction) : () -> Unit {

    override fun invoke() {
        showUpdateState()
    }

    /**
     * Labels the button Update, then binds download and the installed handler through the owning
     * function.
     */
    fun showUpdateState() {
        outer.holder.textInstall.setText(R.string.update)
        outer.canInstallState(DownloadStateReference(this), ItemInstalledReference(this))
    }
}
