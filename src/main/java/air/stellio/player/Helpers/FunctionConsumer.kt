/*
 * Adapts a Kotlin function into an RxJava Consumer by passing each accepted value on to it.
 */
package air.stellio.player.Helpers

import io.reactivex.functions.Consumer

private class FunctionConsumer(private val function: (Any) -> Unit) : Consumer<Any> {

    override fun accept(o: Any) {
        function(o)
    }
}
