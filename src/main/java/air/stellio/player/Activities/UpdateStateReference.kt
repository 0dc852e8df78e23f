/*
 * Exposes UpdateStateFunction.showUpdateState as a plain no-argument function.
 */
package air.stellio.player.Activities

/**
 * From InstallButtonUpdater
 */
class UpdateStateReference(private val updateState: UpdateStateFunction) : () -> Unit {

    override fun invoke() {
        updateState.showUpdateState()
    }
}
