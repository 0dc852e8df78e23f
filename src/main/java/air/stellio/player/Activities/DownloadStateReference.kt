package air.stellio.player.Activities

/**
 * From UpdateStateFunction
 */
class DownloadStateReference(private val outer: UpdateStateFunction) : ((() -> Unit) -> Unit) {

    /**
     * Forwards unchanged to the owning InstallButtonUpdater's downloadState.
     */
    override fun invoke(onItemInstalledAndAvailable: () -> Unit) {
        outer.outer.downloadState(onItemInstalledAndAvailable)
    }
}
