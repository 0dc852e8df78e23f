/*
 * Wraps an OpenThemeItemFunction so that its openThemeItem runs as a plain function.
 */
package air.stellio.player.Activities

class RunOpenThemeItemFunction(private val startAct: OpenThemeItemFunction) : () -> Unit {

    override fun invoke() {
        runOpenThemeItem()
    }

    fun runOpenThemeItem() {
        startAct.openThemeItem()
    }
}
