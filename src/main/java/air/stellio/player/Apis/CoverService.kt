/*
 * Declares the cover API as Retrofit calls, each a form-encoded POST that carries the lock field
 * and returns an Observable of ApiResponse. Both search methods post to cover.search; they differ
 * in the fields they send and in whether data is a CoverGroup list or one string.
 */
package air.stellio.player.Apis

import air.stellio.player.Apis.models.ApiResponse
import air.stellio.player.Apis.models.CoverGroup
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface CoverService {
    @FormUrlEncoded
    @POST("cover.search")
    fun searchCoversWithOptions(
            @Field("lock") lock: String,
            @Field("artist") artist: String?,
            @Field("track") track: String?,
            @Field("album") album: String?,
            @Field("compress") compress: Int,
            @Field("resize") resize: Int,
            @Field("one_cover_track") one: Boolean
    ): Observable<ApiResponse<String>>

    @FormUrlEncoded
    @POST("cover.search")
    fun searchCovers(
            @Field("lock") lock: String,
            @Field("artist") artist: String?,
            @Field("track") track: String?,
            @Field("album") album: String?,
            @Field("limit") limit: Int
    ): Observable<ApiResponse<List<CoverGroup>>>


    @FormUrlEncoded
    @POST("cover.load_img")
    fun processImage(
                 @Field("lock") lock: String,
                 @Field("compress") compress: Int,
                 @Field("resize") resize: Int,
                 @Field("source") source: Int,
                 @Field("url") url: String
    ): Observable<ApiResponse<String>>
}
