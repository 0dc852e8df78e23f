/*
 * Unwraps an API store response, writes its JSON to store_data_cache, where the cache readers load
 * it, and passes the data on unchanged; a response without data fails the !!.
 */
package air.stellio.player.Activities

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.ApiResponse
import air.stellio.player.Apis.models.StoreResponse
import air.stellio.player.Apis.writeReadFile

import io.reactivex.functions.Function

object StoreDataCacheWriter : Function<ApiResponse<StoreResponse>, StoreResponse> {
    override fun apply(it: ApiResponse<StoreResponse>): StoreResponse {
        val data = it.data!!
        val toJsonMoshi =
            StellioApi.moshi.adapter(StoreResponse::class.java).toJson(data)
        writeReadFile.write("store_data_cache", toJsonMoshi)
        return data
    }
}
