/*
 * Rx mapper that returns the entries list of a store response.
 */
package air.stellio.player

import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Apis.models.StoreResponse
import io.reactivex.functions.Function

object StoreEntriesMapper : Function<StoreResponse, List<StoreEntryData>> {

    override fun apply(it: StoreResponse): List<StoreEntryData> = it.entries
}
