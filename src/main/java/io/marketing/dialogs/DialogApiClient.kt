/*
 * Talks to the marketing dialogs backend over HTTP. One OkHttp client is built at construction,
 * and every call goes through post and executeRequest, which block until the response body is
 * read. The dialog URL fixes the app id and a shortened language at construction. fetchDialogs and
 * the view and click events post to that URL with a lock token, while feedback posts to a separate
 * message endpoint with device details appended.
 */
package io.marketing.dialogs

import android.content.Context
import android.os.Build
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class DialogApiClient(id: Int, lang: String) {

    val _defaultClient: OkHttpClient
    /**
     * The base URL comes from the marketing.api.url system property and falls back to a built-in
     * default, so setting that property before construction changes every endpoint.
     */
    private val baseUrl: String = System.getProperty("marketing.api.url", "https://api.example")!!
    /**
     * The language is shortened once here by cutLang, e.g. "en-US" becomes "US" in the query.
     */
    private val dialogUrl: String = "$baseUrl/api/dialogs/?app_id=$id&lang=${lang.cutLang()}"
    private val lockToken = "YOUR_LOCK_TOKEN"
    private val CONNECT_TIMEOUT: Int = 16 * 1000
    private val READ_TIMEOUT: Int = 25 * 1000

    init {
        val client = buildClient()

        // Redirects are disabled only on this default client; a builder returned by buildClient
        // does not carry that setting.
        client.followRedirects(false)

        _defaultClient = client.build()
    }

    fun buildClient(): OkHttpClient.Builder {
        val client = OkHttpClient.Builder()
        client.retryOnConnectionFailure(true)
        client.followSslRedirects(true)
        // Keeps up to 3 idle connections alive for 4 minutes; reads time out after 25 s and
        // connects after 16 s.
        client.connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
        client.readTimeout(READ_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
        client.connectTimeout(CONNECT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)

        return client
    }

    /**
     * Sends params as a POST body and returns the response text; the client defaults to the one
     * built in init.
     */
    fun post(url: String, params: RequestParams, client: OkHttpClient? = _defaultClient): String {
        val uri = Request.Builder()
        uri.url(url)
        uri.post(params.toRequestBody())

        val request = uri.build()
        return executeRequest(request, client)
    }

    fun fetchDialogs(showAll: Boolean): String {
        // With showAll set, show=all is appended to the existing query, e.g. ...&lang=US&show=all.
        val url = if (showAll) "$dialogUrl&show=all" else dialogUrl
        val params = RequestParams()
        params.put("lock", lockToken)
        return post(url, params)
    }

    /**
     * Reports that a dialog was viewed; the response text is discarded and any network exception
     * propagates to the caller.
     */
    fun sendViewEvent(dialogId: Int, lang: String) {
        val params = RequestParams()
        params.put("dialog_id", dialogId)
        params.put("lang", lang.cutLang())
        params.put("method", "views")
        params.put("lock", lockToken)
        post(dialogUrl, params)
    }

    fun String.cutLang(): String {
        // keeps the part after the first '-'
        var str = this
        // With no '-' the string is returned unchanged, so "en" stays "en".
        val index = this.indexOf('-')
        if (index != -1) {
            str = this.substring(index + 1)
        }
        return str
    }

    /**
     * Appends a separator and a #RatingFeedback line with SDK level, brand, model, package, build
     * version and rating to the user's message.
     */
    fun String.appendDeviceInfo(context: Context, userRating: Float): String {
        return "$this\n" +
                "\n" +
                "-------------------------------------\n" +
                "\n" +
                "#RatingFeedback " +
                "Android Version:${Build.VERSION.SDK_INT}, " +
                "Phone Model: ${Build.BRAND} ${Build.MODEL}. " +
                "App package: ${context.packageName}, " +
                "build version: ${AppUtils.getBuildVersion(context)}" +
                " user rating: $userRating"
    }

    fun sendFeedback(feedback: String, userMail: String?, userRating: Float, context: Context) {
        val params = RequestParams()
        // A missing mail address is sent as an empty string.
        params.put("userMail", userMail ?: "")
        params.put("userMess", feedback.appendDeviceInfo(context, userRating))
        params.put("userRating", userRating)
        post("$baseUrl/api/sendMessage", params)
    }

    /**
     * Same request as sendViewEvent except that method is "clicks".
     */
    fun sendClickEvent(dialogId: Int, lang: String) {
        val params = RequestParams()
        params.put("dialog_id", dialogId)
        params.put("lang", lang.cutLang())
        params.put("method", "clicks")
        params.put("lock", lockToken)
        post(dialogUrl, params)
    }

    /**
     * Runs the call synchronously through the Firebase Performance wrapper, so it blocks the
     * calling thread; the body is read fully before the response is closed, and a missing body
     * raises IOException.
     */
    fun executeRequest(request: Request, client: OkHttpClient?): String {
        var result: String? = null

        val response: Response
        response = FirebasePerfOkHttpClient.execute(client!!.newCall(request))

        result = response.body()?.string()

        response.close()

        if (result == null) {
            throw IOException("empty result")
        } else {
            return result
        }
    }

}
