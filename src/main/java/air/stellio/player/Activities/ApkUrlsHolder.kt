package air.stellio.player.Activities

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.extractThemeUrl
import air.stellio.player.Apis.findThemeVersion
import air.stellio.player.Apis.getStringFromNetOrCache
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Apis.models.ThemeVersions
import air.stellio.player.Apis.models.getThemeCacheFile
import air.stellio.player.Apis.models.getThemeFile
import air.stellio.player.Apis.models.getThemeVersionCode
import air.stellio.player.Apis.models.setBuildNumber
import air.stellio.player.Apis.writeReadFile
import air.stellio.player.Utils.AppPackageUtils
import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.Request

/**
 * The APK URL list of the store (themes and their versions), loaded once per holder from the
 * network or a one-hour cache, and the theme downloads and update checks built on it.
 */
class ApkUrlsHolder {
    private var loadedJson: String? = null

    private val themesJson: Observable<String> by lazy {
        StellioApi.getThemesJson()
                .getStringFromNetOrCache("apk_urls_json", writeReadFile, 60 * 60 * 1000)
                .doOnNext { loadedJson = it }
                .cache()
    }

    /**
     * Downloads the version of the theme that this player can run; emits the percentage done.
     */
    fun downloadTheme(themeId: String): Observable<Int> = themesJson.flatMap { json ->
        updateTheme(themeId, json.extractThemeUrl(themeId, getVersionCode()))
    }

    /**
     * True when the list at hand has a newer version of the item's theme than the installed one.
     * Before the list is loaded this returns false, loads it, and calls onUpdateAvailable on the
     * main thread if it then finds an update.
     */
    fun isUpdateAvailable(item: StoreEntryData, context: Context, onUpdateAvailable: () -> Unit): Boolean {
        val json = loadedJson
        if (json == null) {
            themesJson.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (hasNewerVersion(it, item.packageNames, item.id, context)) onUpdateAvailable()
                    }, { it.printStackTrace() })
            return false
        }
        return hasNewerVersion(json, item.packageNames, item.id, context)
    }

    fun checkNeedUpdate(packageNames: List<String>, themeId: String): Observable<Boolean> =
            themesJson.map { hasNewerVersion(it, packageNames, themeId, null) }

    private fun hasNewerVersion(json: String, packageNames: List<String>, themeId: String, context: Context?): Boolean {
        val newest = ThemeVersions.parseVersionCode(findThemeVersion(json, themeId, getVersionCode()))
        val installedPackage = packageNames.firstOrNull {
            context == null || AppPackageUtils.isInstalled(context, it)
        }
        val installed = if (installedPackage != null) getThemeVersionCode(installedPackage)
        else ThemeVersions.getInstalledVersionCode(themeId)
        return newest > installed
    }
}

/**
 * Downloads the theme file at url into the theme's place and records its build number; emits
 * the percentage done and completes. A null url (no version to update to) completes at once.
 */
fun updateTheme(themeId: String, url: String?): Observable<Int> {
    if (url == null) return Observable.empty()
    return Observable.create<Int> { emitter ->
        val request = Request.Builder().url(url).build()
        StellioApi.newHttpClientBuilder().build().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
            val body = response.body() ?: throw IOException("empty result")
            val total = body.contentLength()
            val temp = getThemeCacheFile(themeId)
            var lastPercent = -1
            temp.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(16 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                        done += read
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            emitter.onNext(percent)
                        }
                    }
                }
            }
            val target = getThemeFile(themeId)
            if (!temp.renameTo(target)) {
                temp.copyTo(target, true)
                temp.delete()
            }
            setBuildNumber(themeId, ThemeVersions.parseVersionCode(url))
        }
        emitter.onComplete()
    }
}
