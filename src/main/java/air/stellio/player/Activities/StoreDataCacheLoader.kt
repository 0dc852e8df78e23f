/*
 * Reads the cached store response from store_data_cache and parses it with Moshi; a null read
 * fails the !!, and a null parse throws NullPointerException.
 */
package air.stellio.player.Activities

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.StoreResponse
import air.stellio.player.Apis.writeReadFile

import java.util.concurrent.Callable

object StoreDataCacheLoader : Callable<StoreResponse> {
    override fun call(): StoreResponse {
        return StellioApi.moshi.adapter(StoreResponse::class.java)
            .fromJson(writeReadFile.read("store_data_cache")!!)
            ?: throw NullPointerException("cache is null")
    }
}
