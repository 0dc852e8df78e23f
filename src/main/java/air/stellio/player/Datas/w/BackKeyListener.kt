/*
 * Callback contract with two Boolean-returning back-press hooks for implementers to fill in.
 */
package air.stellio.player.Datas.w

interface BackKeyListener {
    fun onBackPressed(): Boolean

    fun handleBackPress(): Boolean
}
