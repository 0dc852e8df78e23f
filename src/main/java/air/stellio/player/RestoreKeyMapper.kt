/*
 * Maps a store entry to a pair: the restoreKey result for this bind key, and the entry's id.
 * Keeping the id lets later steps tell which entry each result belongs to.
 */
package air.stellio.player

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.StoreEntryData
import io.reactivex.functions.Function

class RestoreKeyMapper(private val bindKey: String) : Function<StoreEntryData, Pair<Boolean, String>> {

    override fun apply(it: StoreEntryData) = StellioApi.restoreKey(null, bindKey, it.id) to it.id
}
