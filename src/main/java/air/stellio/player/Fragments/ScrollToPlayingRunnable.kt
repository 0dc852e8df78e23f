/*
 * Runnable calling the activity's onQueueShown; the activity must be non-null.
 */
package air.stellio.player.Fragments

import air.stellio.player.MainActivity

internal class ScrollToPlayingRunnable(private val activity: MainActivity?) : Runnable {
    override fun run() = activity!!.onQueueShown()
}
