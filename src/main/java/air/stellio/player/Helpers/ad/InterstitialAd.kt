/*
 * Contract for a full-screen ad: show it with an optional action, destroy it, and check if it is
 * loaded.
 */
package air.stellio.player.Helpers.ad

abstract class InterstitialAd {
    abstract fun show(action: (() -> Unit)? = null)
    abstract fun destroy()
    abstract fun isLoaded(): Boolean
}
