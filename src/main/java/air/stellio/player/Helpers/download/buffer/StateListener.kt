/*
 * Receives each state a StateNotifier sends, one call per notifyState.
 */
package air.stellio.player.Helpers.download.buffer

interface StateListener <STATE: PlayerState> {
    fun onStateChanged(state: STATE)
}
