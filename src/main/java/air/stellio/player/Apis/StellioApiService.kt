/*
 * Lists GET endpoints of the static API, relative to the base URL of the Retrofit that creates the
 * service. Each call is an RxJava Observable; getApkUrls returns the raw body, and the rest parse
 * into ApiResponse.
 */
package air.stellio.player.Apis

import air.stellio.player.Apis.models.ApiResponse
import air.stellio.player.Apis.models.StoreConfig
import air.stellio.player.Apis.models.StoreResponse
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET

interface StellioApiService {
    @GET("staticApi/getApkUrls6")
    fun getApkUrls(): Observable<ResponseBody>

    @GET("staticApi/getStellioStoreData")
    fun getStoreData(): Observable<ApiResponse<StoreResponse>>

    @GET("staticApi/getAnalytics")
    fun getAnalytics(): Observable<ApiResponse<String>>

    @GET("staticApi/getAnalyticsDebug")
    fun getAnalyticsDebug(): Observable<ApiResponse<String>>

    @GET("staticApi/getMonetization")
    fun getMonetization(): Observable<ApiResponse<StoreConfig>>
}
