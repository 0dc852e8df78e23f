/*
 * Fallback path that checks player and theme updates with false. This is the branch taken when no
 * cached update is known.
 */
package air.stellio.player

class OnPlayerVersionCheckFailedAction(private val activity: MainActivity) : () -> Unit  {

    override fun invoke() = onPlayerVersionCheckFailed()

    private fun onPlayerVersionCheckFailed() {
        activity.checkPlayerAndThemeUpdates(false)
    }
}
