/*
 * Wraps an ActionBarScrollListener as a plain five-argument function, so a listener can be passed
 * wherever a (Int, Int, Int, Int, Boolean) -> Unit is expected. Each call is forwarded unchanged
 * to sendActionBarScroll, and name, owner and signature describe that target method.
 */
package air.stellio.player

import kotlin.reflect.KDeclarationContainer

internal class ActionBarScrollReference(private val receiver: MainActivity.ActionBarScrollListener) : (Int, Int, Int, Int, Boolean) -> Unit {
    val name: String
        get() = "sendActionBarScroll"

    fun getOwner(): KDeclarationContainer {
        return MainActivity.ActionBarScrollListener::class
    }

    fun getSignature(): String {
        return "sendActionBarScroll(IIIIZ)V"
    }

    override fun invoke(p1: Int, p2: Int, p3: Int, p4: Int, p5: Boolean) {
        this.receiver.sendActionBarScroll(p1, p2, p3, p4, p5)
    }
}
