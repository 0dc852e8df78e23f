/*
 * Keeps one listener, replaced on each setListener; notifyState calls it synchronously, or does
 * nothing if unset.
 */
package air.stellio.player.Helpers.download.buffer

abstract class StateNotifier<STATE : PlayerState> {
    private var listener: StateListener<STATE>? = null

    fun setListener(listener: StateListener<STATE>) {
        this.listener = listener
    }

    protected fun notifyState(state: STATE) {
        listener?.onStateChanged(state)
    }
}
