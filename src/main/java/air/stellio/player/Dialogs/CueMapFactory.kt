/*
 * Supplies a fresh, empty mutable map from String keys to CueManager instances.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Helpers.CueManager

internal object CueMapFactory : () -> MutableMap<String, CueManager> {
    override fun invoke() = mutableMapOf<String, CueManager>()
}
