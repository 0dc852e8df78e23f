/*
 * Turns songs or search text into calls on a single shared CoverService and maps each ApiResponse
 * down to its data. Every "&" in the text fields is replaced with "ft.", so "A & B" is sent as "A
 * ft. B".
 */
package air.stellio.player.Apis

import air.stellio.player.Apis.models.CoverGroup
import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object StellioCoverRepository {
    /**
     * Sent as the lock field of every request.
     */
    private val LOCK = "YOUR_COVER_API_LOCK"

    /**
     * Built once, on first access to the object, and shared by all calls. The cover API lives on
     * the same server as the store API, so it follows the same base address setting.
     */
    private val stellioCoverService = Retrofit.Builder()
            .baseUrl(StellioApi.apiUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(StellioApi.converterFactory())
            .build().create(CoverService::class.java)

    /**
     * The whole text goes in the artist field, with no track or album, asking for at most 30
     * groups.
     */
    fun searchCovers(search: String): Observable<List<CoverGroup>> {
        val filtered = search.replace("&", "ft.")

        return stellioCoverService.searchCovers(LOCK, filtered, null, null, 30)
                .map { it.data }
    }

    /**
     * The audio's artist, title and album fill the artist, track and album fields; a null artist
     * or album is left out.
     */
    fun searchCoversForAudio(audio: AbsAudio): Observable<List<CoverGroup>> {
        val filteredTitle = audio.artist?.replace("&", "ft.")
        val filteredAlbum = audio.title.replace("&", "ft.")
        val filteredArtist = audio.album?.replace("&", "ft.")

        return stellioCoverService.searchCovers(LOCK, filteredTitle, filteredAlbum, filteredArtist, 30)
                .map { it.data }
    }

    fun searchCoverUrl(audio:AbsAudio): Observable<String> {
        val filteredTitle = audio.artist?.replace("&", "ft.")
        val filteredAlbum = audio.title.replace("&", "ft.")
        val filteredArtist = audio.album?.replace("&", "ft.")

        // Quality and size come from the "coverquality" and "coversize" preferences, 70 and 600
        // when unset, and are read on each call.
        val compress = App.pref.getInt("coverquality", 70)
        val reSize = App.pref.getInt("coversize", 600)
        val oneCoverTrack = true

        return stellioCoverService.searchCoversWithOptions(
                LOCK, filteredTitle, filteredAlbum,
                filteredArtist, compress, reSize, oneCoverTrack
        ).map { it.data }
    }

    /**
     * i goes out as the source field along with the image URL.
     */
    fun processCoverImage(i: Int, imageUrl: String): Observable<String> {
        val compress = App.pref.getInt("coverquality", 70)
        val reSize = App.pref.getInt("coversize", 600)

        return stellioCoverService.processImage(
                LOCK, compress, reSize, i, imageUrl
        ).map { it.data }
    }
}
