/*
 * Provides a time-limited cache for network Observables and a JSON helper for the theme store.
 * getStringFromNetOrCache chooses, at call time, between stored text and a network fetch that
 * saves its value and time. getFromNetOrCache wraps it with a JsonAdapter so typed values are
 * cached as JSON.
 */
package air.stellio.player.Apis

import air.stellio.player.Activities.StoreActivity
import air.stellio.player.Apis.models.UpdateRequiredException
import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Utils.MediaUtils
import android.os.Build
import com.squareup.moshi.JsonAdapter
import io.marketing.dialogs.DialogUtils
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import org.json.JSONObject

private val writeReadPrefsLazy = lazy { PrefsWriteRead() }
private val writeReadFileLazy = lazy { FileWriteRead() }

val writeReadPrefs: WriteRead
    get() = writeReadPrefsLazy.value

val writeReadFile: WriteRead
    get() = writeReadFileLazy.value

fun <T: Any> Observable<T>.getFromNetOrCache(
        prefKey: String, writeRead: WriteRead,
        cacheTime: Int, adapter: JsonAdapter<T>): Observable<T> =
        map {
            adapter.toJson(it)!!
        }.getStringFromNetOrCache(prefKey, writeRead, cacheTime).map {
            adapter.fromJson(it)!!
        }


fun Observable<String>.getStringFromNetOrCache(
        prefKey: String, writeRead: WriteRead,
        cacheTime: Int): Observable<String> {

    val lastTimeKey = prefKey + "_last_time"
    // Read when the function is called, not on subscription, so every subscriber gets the same
    // choice.
    val lastTime = App.pref.getLong(lastTimeKey, 0)

    val cacheObservable = Observable.fromCallable(Callable { writeRead.read(prefKey)!! })
            .doOnError(Consumer<Throwable> {
                // A failed read, including a missing value failing !!, clears the timestamp so the
                // next call goes to the network.
                App.pref.edit().remove(lastTimeKey).apply()
            })

    // The cache is used while it is still fresh or when there is no network
    if (lastTime != 0L) {
        // Example: with cacheTime 3600000 and the last fetch ten minutes ago, the cache is used;
        // anything but true from isNetworkConnected also selects the cache.
        if (cacheTime + lastTime > System.currentTimeMillis() || MediaUtils.isNetworkConnected() != true) {
            return cacheObservable
        }
    }

    var result: Observable<String> = subscribeOn(Schedulers.io()).map {
        App.pref.edit()
                .putLong(lastTimeKey, System.currentTimeMillis())
                .apply()

        writeRead.write(prefKey, it)
        it
    }

    if (lastTime != 0L) {
        // Only after an earlier fetch does a network error fall back to the stored value.
        result = result.onErrorResumeNext(cacheObservable)
    }

    return result
}

val halfSize: Int = DialogUtils.size() / 2

fun String.extractThemeUrl(themeName: String, playerVersion: Int): String {
    AppLogger.logDebug("store: extractThemeUrl themeName = $themeName, playerVersion = $playerVersion")
    val jsonObj = JSONObject(this)

    val response = jsonObj.getJSONObject("response")
    val themeArray = response.getJSONArray(themeName.toLowerCase())

    val urlXsName: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        "url_21"
    } else {
        "url_19"
    }

    for (i in 0 until themeArray.length()) {
        val jsonTheme = themeArray.getJSONObject(i)
        val fromVersion = jsonTheme.getInt("fromVersion")

        // Only the first entry can demand an update. With playerVersion 50, fromVersion [60, 40]
        // throws UpdateRequiredException, [40, 30] takes entry 0, and an empty array reaches the
        // final exception.
        if (i == 0 && fromVersion > playerVersion) {
            throw UpdateRequiredException()
        } else if (fromVersion <= playerVersion) {
            val url = jsonTheme.getString(urlXsName)

            val buildNumber = jsonTheme.getInt("build-number")

            // If the chosen entry isn't fresh, no later entry is tried.
            if (!StoreActivity.isThemeFresh("io.stellio.player.skin." + themeName.toLowerCase(), buildNumber)) {
                throw Exception("There's no updates")
            }
            return url
        }
    }

    throw Exception("there's no correct theme for this version of the player")
}
