/*
 * Loads the saved store response from the store_data_cache file through Moshi; a null file read
 * fails the !!, and a null result throws NullPointerException.
 */
package air.stellio.player.Activities

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.StoreResponse
import air.stellio.player.Apis.writeReadFile

import java.util.concurrent.Callable

object StoreDataCacheReader : Callable<StoreResponse> {
    override fun call(): StoreResponse {
        return StellioApi.moshi.adapter(StoreResponse::class.java)
            .fromJson(writeReadFile.read("store_data_cache")!!)
            ?: throw NullPointerException("cache is null")
    }
}
