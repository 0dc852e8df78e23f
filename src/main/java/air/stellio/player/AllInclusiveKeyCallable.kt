/*
 * Adapts a key-restore request to a Callable, so an executor or reactive source can run it and get
 * back a Boolean. The call passes a null first argument, the given key and the
 * "stellio_all_inclusive" identifier to StellioApi.restoreKey.
 */
package air.stellio.player

import air.stellio.player.Apis.StellioApi
import java.util.concurrent.Callable

internal class AllInclusiveKeyCallable(private val key: String) : Callable<Boolean> {
    override fun call(): Boolean {
        return fetchAllInclusiveKey()
    }

    fun fetchAllInclusiveKey(): Boolean {
        return StellioApi.restoreKey(null, key, "stellio_all_inclusive")
    }
}
