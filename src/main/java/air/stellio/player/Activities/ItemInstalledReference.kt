package air.stellio.player.Activities

/**
 * From UpdateStateFunction
 */
class ItemInstalledReference(private val outer: UpdateStateFunction) : () -> Unit {

    /**
     * Re-runs the owning InstallButtonUpdater once the update has installed.
     */
    override fun invoke() {
        outer.outer.invoke()
    }
}
