/*
 * Caches the store configuration in one shared instance and fetches it at most once at a time.
 * requestMonetization returns the cached StoreConfig if one is held; otherwise it builds one
 * shared Rx request that reads from the network or a prefs cache, stores each emitted value
 * through setMonetization and clears itself with setRequest(null) when it ends. Callers that
 * arrive while that request is open get the same shared stream.
 */
package air.stellio.player.Helpers

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.getFromNetOrCache
import air.stellio.player.Apis.halfSize
import air.stellio.player.Apis.writeReadPrefs
import air.stellio.player.Apis.models.ApiResponse
import air.stellio.player.Apis.models.StoreConfig
import air.stellio.player.Datas.ScheduledObservable

import android.annotation.SuppressLint

import io.reactivex.Observable
import io.reactivex.functions.Function

class Monetization {
    private var cachedRequest: Observable<StoreConfig>? = null
    private var cachedMonetization: StoreConfig? = null

    fun setRequest(request: Observable<StoreConfig>?) {
        cachedRequest = request
    }

    fun setMonetization(monetization: StoreConfig?) {
        cachedMonetization = monetization
    }


    @SuppressLint("CheckResult")
    fun requestMonetization(expirationMs: Int= halfSize): ScheduledObservable<StoreConfig> {
        // Once a value has arrived, later calls skip the network entirely.
        if (cachedMonetization !=null) {
            AppLogger.logDebug("monetization: already enabled $cachedMonetization")
            return ScheduledObservable.fromValue(cachedMonetization!!)
        }

        if (cachedRequest==null) {
            AppLogger.logDebug("monetization: first request")
            val request = StellioApi.staticApi.getMonetization()
                .map(MonetizationDataMapper)

        val adapter = StellioApi.moshi.adapter(StoreConfig::class.java)
        // share() lets concurrent subscribers use one upstream fetch; the result is cached under
        // the key monetization_object for expirationMs.
        cachedRequest = request.getFromNetOrCache(
                    "monetization_object",
                    writeReadPrefs, expirationMs, adapter
                )
                .doAfterNext {
                    AppLogger.logDebug("monetization: doAfterNext is executed")
                    setMonetization(it)
                }.doFinally {
                    AppLogger.logDebug("monetization: doFinally is executed")
                    // Clearing the in-flight request on completion or error lets the next call
                    // start a fresh fetch if no value was stored.
                    setRequest(null)
                }.share()
        } else {
            AppLogger.logDebug("monetization: already requested $cachedRequest")
        }
        return ScheduledObservable(cachedRequest!!, true)
    }

    private object MonetizationDataMapper : Function<ApiResponse<StoreConfig>, StoreConfig> {
        override fun apply(response: ApiResponse<StoreConfig>) = response.data
    }

    companion object {
        val instance = Monetization()
    }
}
