/*
 * Adapts a Kotlin lambda to Runnable: run just calls the action.
 */
package air.stellio.player.Helpers

class InvokeRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
