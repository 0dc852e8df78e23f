package air.stellio.player

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

/**
 * Bound function reference of arity 5; the signature string is a JVM descriptor: four Int
 * parameters, one Boolean, void return.
 */
internal class ActionBarScrollReference(receiver: MainActivity.ActionBarScrollListener) : FunctionReference(5, receiver), (Int, Int, Int, Int, Boolean) -> Unit {
    override val name: String
        get() = "sendActionBarScroll"

    override fun getOwner(): KDeclarationContainer {
        return MainActivity.ActionBarScrollListener::class
    }

    override fun getSignature(): String {
        return "sendActionBarScroll(IIIIZ)V"
    }

    override fun invoke(p1: Int, p2: Int, p3: Int, p4: Int, p5: Boolean) {
        (this.receiver as MainActivity.ActionBarScrollListener).sendActionBarScroll(p1, p2, p3, p4, p5)
    }
}
