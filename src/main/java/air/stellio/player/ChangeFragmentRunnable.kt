/*
 * Wraps an ApplyLocalStateAction as a Runnable so it can be passed wherever a Runnable is
 * required.
 */
package air.stellio.player

class ChangeFragmentRunnable(private val action: ApplyLocalStateAction) : Runnable {

    override fun run() {
        action.applyLocalState()
    }
}
