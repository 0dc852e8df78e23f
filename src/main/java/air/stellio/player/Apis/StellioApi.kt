package air.stellio.player.Apis

import air.stellio.player.App
import air.stellio.player.Utils.deviceId
import com.squareup.moshi.Moshi
import io.reactivex.Observable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Client of the player's own servers: the store API (Retrofit [staticApi]) and the key server,
 * which checks activation codes, restores keys and checks themes bound to an account. Both base
 * addresses come from system properties, so a run can point them at a server on this machine:
 * "stellio.api.url" (store API) and "stellio.license.url" (key server).
 */
object StellioApi {
    val apiUrl: String = System.getProperty("stellio.api.url", "https://api.example/api/")!!
    val licenseUrl: String = System.getProperty("stellio.license.url", "https://music-service.example/api/")!!

    val moshi: Moshi = Moshi.Builder().build()

    fun converterFactory(): Converter.Factory = MoshiConverterFactory.create(moshi)

    fun newHttpClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

    private val httpClient: OkHttpClient by lazy { newHttpClientBuilder().build() }

    val staticApi: StellioApiService by lazy {
        Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(httpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(converterFactory())
                .build().create(StellioApiService::class.java)
    }

    /**
     * The APK URL list: a "response" object with the "player" entry and one array per theme
     * (see extractThemeUrl and findThemeVersion).
     */
    fun getThemesJson(): Observable<String> = staticApi.getApkUrls().map { it.string() }

    /**
     * Checks an activation code for the purchase id ("player", "stellio_all_inclusive" or a
     * theme id), optionally binding it to an account. True only when the server accepts it.
     */
    fun checkCode(code: String?, bind: String?, purchase: String): Boolean =
            postKeyRequest("checkCode", "code" to code, "bind" to bind, "purchase" to purchase)

    /**
     * Asks the server whether the key bound to the account restores the purchase id.
     */
    fun restoreKey(bind: String?, key: String, id: String): Boolean =
            postKeyRequest("restoreKey", "bind" to bind, "key" to key, "purchase" to id)

    fun checkBoundTheme(account: String?, key: String, id: String): Boolean =
            postKeyRequest("checkBoundTheme", "bind" to account, "key" to key, "purchase" to id)

    /**
     * Blocking POST; the answer is {"response": true|false}. Anything else counts as refused,
     * and HTTP or network failures throw.
     */
    private fun postKeyRequest(method: String, vararg params: Pair<String, String?>): Boolean {
        val form = FormBody.Builder()
        params.forEach { (name, value) -> if (value != null) form.add(name, value) }
        form.add("device_id", deviceId)
        form.add("package", App.instance.packageName)
        val request = Request.Builder().url(licenseUrl + method).post(form.build()).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for ${request.url()}")
            val body = response.body()?.string() ?: throw IOException("empty result")
            return JSONObject(body).optBoolean("response", false)
        }
    }
}
