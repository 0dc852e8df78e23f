/*
 * Loads the cached store response by reading the "store_data_cache" file and parsing it with
 * Moshi. A null read fails at the !!. JSON that parses to null throws NullPointerException, so
 * callers get an error rather than null.
 */
package air.stellio.player

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.StoreResponse
import air.stellio.player.Apis.writeReadFile
import java.util.concurrent.Callable

object StoreDataCacheCallable : Callable<StoreResponse> {

    override fun call(): StoreResponse =
        StellioApi.moshi.adapter(StoreResponse::class.java).fromJson(writeReadFile.read("store_data_cache")!!)
            ?: throw NullPointerException("cache is null")
}
