/*
 * Adapts a key-restore request for the "player" identifier to a Callable. The call passes a null
 * first argument and the given key to StellioApi.restoreKey.
 */
package air.stellio.player

import air.stellio.player.Apis.StellioApi
import java.util.concurrent.Callable

internal class PlayerKeyCallable(private val key: String) : Callable<Boolean> {
    override fun call(): Boolean {
        return fetchPlayerKey()
    }

    fun fetchPlayerKey(): Boolean {
        return StellioApi.restoreKey(null, key, "player")
    }
}
