/*
 * Takes the data out of a store API response, writes it as JSON to "store_data_cache", and returns
 * the same object. This keeps the cache read by StoreDataCacheCallable equal to the latest
 * response.
 */
package air.stellio.player

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.ApiResponse
import air.stellio.player.Apis.models.StoreResponse
import air.stellio.player.Apis.writeReadFile
import io.reactivex.functions.Function

object StoreDataCacheWriter : Function<ApiResponse<StoreResponse>, StoreResponse> {

    override fun apply(it: ApiResponse<StoreResponse>): StoreResponse {
        // A response without data throws here, before any write, so the previous cache is kept.
        val data = it.data!!
        writeReadFile.write(
            "store_data_cache",
            StellioApi.moshi.adapter(StoreResponse::class.java).toJson(data)
        )
        return data
    }
}
