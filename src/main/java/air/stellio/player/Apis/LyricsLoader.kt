/*
 * Fetches lyrics for a text query over a WebSocket and hands the outcome to a LyricsListener on
 * the main thread. request remembers the query, opens a socket whose URL carries it and posts a
 * timeout. The socket listener runs on OkHttp threads and turns a matching reply or a failure into
 * a Handler message. After handling any message, the Handler calls cancel, which closes the socket
 * and removes queued messages. loadLyrics wraps one loader per subscription in an Observable.
 */
package air.stellio.player.Apis

import air.stellio.player.App
import air.stellio.player.Datas.json.LyricsData
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.Utils.TextStyleUtils
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

class LyricsLoader(private val listener: LyricsListener) {
    /**
     * Each loader builds its own client. Connecting is limited to 3 seconds, while the wait for a
     * reply is bounded by the timeout message.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder().apply {
        readTimeout(3, TimeUnit.SECONDS)
        connectTimeout(3, TimeUnit.SECONDS)
        retryOnConnectionFailure(true)
    }.build()

    private val handler: Handler

    private var call: WebSocket? = null

    /**
     * Set by request on the caller's thread and read in onMessage on an OkHttp thread, hence
     * volatile.
     */
    @Volatile
    private var pendingQuery: String? = null

    init {
        // Bound to the main looper, so listener callbacks run on the main thread whichever thread
        // posted the message.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)

                when (msg.what) {
                    MSG_TIMEOUT -> listener.onError(IOException(App.instance.getString(R.string.error_timeout)))
                    MSG_RESULT -> listener.onResult(msg.obj as List<LyricsData>)
                    MSG_ERROR -> listener.onError(msg.obj as Throwable)
                    else -> throw IllegalStateException("unknown what = ${msg.what}")
                }

                // Runs after every handled message, so the first result, error or timeout also
                // closes the socket and removes the pending timeout.
                cancel()
            }
        }
    }

    interface LyricsListener {
        fun onResult(lyrics: List<LyricsData>)
        fun onError(throwable: Throwable)
    }

    private inner class LyricsSocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {}

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (TextUtils.isEmpty(text)) return

            try {
                val jsonObj = JSONObject(text)

                val methodResponse = jsonObj.optString("method")
                val qResponse = jsonObj.optString("q")

                // A reply is used only if it names the same method and echoes the current query.
                // Any other reply is dropped, and the timeout fires if no match comes.
                if (method == methodResponse && TextStyleUtils.equalsNullSafe(qResponse, pendingQuery)) {
                    val type =
                        Types.newParameterizedType(List::class.java, LyricsData::class.java)

                    val response = StellioApi.moshi
                            .adapter<List<LyricsData>>(type)
                            .fromJson(jsonObj.getString("response"))

                    val msg = handler.obtainMessage(MSG_RESULT, response)
                    handler.sendMessage(msg)
                }
            } catch (e: JSONException) {
                AppLogger.logException(e)
                // Parse failures, JSONException from org.json or IOException from Moshi, go out as
                // error messages just like a socket failure.
                onFailure(webSocket, e, null)
            } catch (e: IOException) {
                AppLogger.logException(e)
                onFailure(webSocket, e, null)
            }

        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handler.sendMessage(handler.obtainMessage(MSG_ERROR, t))
        }
    }

    fun request(q: String) {
        // A previous socket is closed and its pending timeout removed before the new timeout is
        // posted.
        if (call != null) {
            cancel()
        }

        pendingQuery = q
        val request = Request.Builder()
                .url(socketUrlTemplate + URLEncoder.encode(q))
                .build()

        call = httpClient.newWebSocket(request, LyricsSocketListener())
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMs.toLong())

    }

    fun cancel() {
        call?.let {
            it.cancel()
            call = null
        }

        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private var lyricsMethod = "lyrics3"
        /**
         * Built once from lyricsMethod, so changing lyricsMethod later leaves the URL unchanged.
         * The server address comes from the "stellio.lyrics.url" system property, so a run can
         * point it at a server on this machine.
         */
        private var socketUrlTemplate = System.getProperty("stellio.lyrics.url", "wss://api.example:3000/api") +
                "?method=$lyricsMethod&q="

        val method: String
            get() = lyricsMethod

        private var timeoutMs = 30000

        private var MSG_TIMEOUT = 1
        private var MSG_RESULT = 2
        private var MSG_ERROR = 3


        /**
         * Each subscription creates its own loader. A result is emitted and then completed, and
         * disposing the subscription cancels the loader.
         */
        fun loadLyrics(query: String): Observable<List<LyricsData>> {
            return Observable.create<List<LyricsData>>(ObservableOnSubscribe { emitter ->
                val loader = LyricsLoader(object : LyricsListener {
                    override fun onResult(lyrics: List<LyricsData>) {
                        emitter.onNext(lyrics)
                        emitter.onComplete()
                    }

                    override fun onError(throwable: Throwable) {
                        emitter.onError(throwable)
                    }
                })

                emitter.setCancellable { loader.cancel() }
                loader.request(query)
            })
        }
    }
}
