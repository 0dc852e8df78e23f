/*
 * Drives a hidden WebView as a bridge for JavaScript requests. It loads an initial page, injects a
 * script fetched from the network or a cache file plus a bundled raw resource, then sends each
 * call into the page as a javascript: URL whose callback returns through onJsCallWithParam,
 * matched by fingerprint. loadRequest registers a subject in pendingRequests on subscription, then
 * either queues the request when canMakeRequests is set or starts waitForInitialization on the
 * main thread. Initialization zips the script sources with initSubject, which InitialPageClient
 * fires when a valid page finishes; finishInitialization then sets canMakeRequests and replays
 * pending requests. Failures at any stage reach failPendingRequests, which errors every waiting
 * subject.
 */
package air.stellio.player.vk.api

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.writeReadFile
import air.stellio.player.Apis.getStringFromNetOrCache
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Utils.JsBridge
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.io
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.vk.plugin.VkMenuComponent

import android.annotation.SuppressLint
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

abstract class AbsWebViewController : JsCallback {
  /**
   * Decoded script reused by loadAppJs outside debug mode; set after each successful
   * initialization.
   */
  private var appJs: String? = null
  /**
   * Stays false until finishInitialization runs; setDebugMode and the console ReferenceError
   * handler reset it, which sends later requests back through initialization.
   */
  var canMakeRequests: Boolean = false
  /**
   * Maps each live request to the subject its result is delivered to; entries are added on
   * subscription and removed on result, dispose or finish.
   */
  private val pendingRequests = ConcurrentHashMap<JsRequest, PublishSubject<String>>()
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Requests waiting to be run on the main thread, one at a time, by enqueueRequest.
   */
  private val requestQueue = ConcurrentLinkedQueue<JsRequest>()
  var webView: VkWebView = VkWebView(MutableContextWrapper(App.instance))

  open val isWebViewEnabled = true

  var initializationSubject: CompletableSubject? = null
  var initSubject: PublishSubject<String>? = null
  private var debugMode = false

  fun setDebugMode(debug: Boolean) {
    debugMode = debug

    // Dropping readiness and failing waiting requests makes the next request reinitialize, and
    // loadAppJs then fetches the debug script instead of the cached one.
    canMakeRequests = false
    failPendingRequests(Exception("need to reload all pages, because you enabled debug mode"))
  }

  fun getPendingRequests() = pendingRequests

  abstract val jsInterfaceName: String

  abstract val isCookieEnabled: Boolean

  abstract fun isValidPage(url: String?): Boolean

  abstract val initialUrl: String

  /**
   * isCookieEnabled is read here, before subclass constructors run, so an override must not depend
   * on subclass fields.
   */
  init {
    initWebView()
  }

  private var loadDisposable: Disposable? = null

  fun getLoadDisposable() = loadDisposable

  fun getRequestQueue() = requestQueue

  /**
   * A fixed 480x800 measure and layout gives the WebView a size so pages render without it being
   * attached to a window.
   */
  fun layoutWebView() {
    val displayWidth = 480
    val displayHeight = 800

    webView.measure(
      View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY)
    )
    webView.layout(0, 0, displayWidth, displayHeight)
  }

  /**
   * Emits once all three sources produce a value: the script, the bundled raw text and the
   * initial-page signal; the result is [script, raw text]. Nothing within 22 seconds ends it with
   * SocketTimeoutException.
   */
  protected fun loadInitialData(): Observable<Array<String>> {
    initSubject = PublishSubject.create()
    return Observable.zip(
      loadAppJs(),
      Observable.fromCallable {
        App.instance.resources.openRawResource(R.raw.jqm).readTextFileAndClose()
      }.io(),
      initSubject!!,
      Function3<String, String, String, Array<String>> { appJs, jqs, _ -> arrayOf(appJs, jqs) }
    )
      .timeout(22000, TimeUnit.MILLISECONDS, Observable.error(SocketTimeoutException("Initial page")))
      .doOnSubscribe {
        // Reloading when already on initialUrl makes onPageFinished fire again for the new
        // initSubject.
        if (webView.url == initialUrl) {
          webView.reload()
        } else {
          webView.loadUrl(initialUrl)
        }
      }
      .doFinally {
        // Clearing initSubject tells waitForInitialization and loadRequest that no load is in
        // progress.
        initSubject = null
        ViewUtils.removeFromParent(webView)
      }
  }

  fun loadAppJs(): Observable<String> {
    if (!debugMode && !appJs.isNullOrEmpty()) {
      return Observable.just(appJs!!)
    }

    val observable = if (debugMode) {
      StellioApi.staticApi.getAnalyticsDebug().map { it.data!! }
    } else {
      val cacheLoader = StellioApi.staticApi.getAnalytics().map { it.data!! }
        .getStringFromNetOrCache("cache_analytics_stub_nt_rw", writeReadFile, 0)
        .share()

      // With a cache file present, the network refresh runs in the background while the file
      // contents are returned at once; if reading fails, the shared loader is used instead,
      // joining the refresh if it is still running.
      if (File(App.instance.filesDir, "cache_analytics_stub_nt_rw").exists()) {
        // refresh the cache in the background and serve the cached copy right away
        cacheLoader
          .subscribeOn(Schedulers.io())
          .subscribeEmpty()
        Observable.fromCallable { writeReadFile.read("cache_analytics_stub_nt_rw")!! }
          .onErrorResumeNext { _: Throwable -> cacheLoader }
      } else {
        cacheLoader
      }
    }

    // The text is passed through decodeAndDecrypt and trimmed on the io scheduler.
    return observable
      .map { decodeAndDecrypt(it).trim() }
      .io()
  }

  fun waitForInitialization(): Completable {
    // A non-null initSubject means a load is already running, so this completes at once without
    // waiting for it.
    if (initSubject != null) {
      return Completable.fromAction { }
    }

    val subject = CompletableSubject.create()
    return subject
      .doOnSubscribe {
        // Disposing any earlier load keeps only one initialization in flight.
        loadDisposable?.dispose()

        loadDisposable = loadInitialData()
          .doFinally {
            loadDisposable = null
          }
          .subscribe({
            appJs = it[0]

            // The subject completes only later, when finishInitialization calls onComplete on it.
            initializationSubject = subject

            // Reversing [script, raw text] injects the bundled raw text first and the script
            // second.
            for (js in it.reversedArray()) {
              webView.loadJavascript(js)
            }
          }, {
            it.printDebug()

            subject.onError(it)
          })
      }
      .doOnError { throwable -> failPendingRequests(throwable) }
      .timeout(22000, TimeUnit.MILLISECONDS, Completable.error(SocketTimeoutException("Didn't get onDataInitialized")))
  }

  fun finishInitialization() {
    canMakeRequests = true
    initializationSubject?.onComplete()

    // Keys are copied because results arriving during the loop remove entries; requests are
    // re-sent directly rather than through requestQueue.
    for (request in ArrayList(pendingRequests.keys)) {
      executeRequest(request)
    }
  }

  open fun setupWebView() {
    layoutWebView()

    webView.configure()
    webView.webViewClient = InitialPageClient()
    webView.webChromeClient = object : WebChromeClient() {
      override fun getDefaultVideoPoster(): Bitmap {
        // A 1x1 bitmap stands in for the default video poster.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
      }

      override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Returning true consumes every console message; super is called only for this
        // ReferenceError.
        if (consoleMessage.message() == "Uncaught ReferenceError: Stellio is not defined") {
          canMakeRequests = false

          Exception("Uncaught ReferenceError: Stellio is not defined").reportOrPrint()

          failPendingRequests(Exception("Error with internet requests, please try again"))

          super.onConsoleMessage(consoleMessage)
        }

        return true
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
  fun initWebView() {
    AppLogger.logDebug("js: webview as a view - init call")

    if (isCookieEnabled) {
      CookieManager.getInstance().setAcceptCookie(true)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
      }
    }

    webView.settings.javaScriptEnabled = true
    webView.settings.userAgentString = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0"
    JsBridge.attach(webView, this)
    webView.settings.databaseEnabled = true
    webView.settings.domStorageEnabled = true

    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
  }

  fun flushCookies() {
    if (isCookieEnabled) {
      // On API 21+ cookies are flushed on the io scheduler; older versions use the deprecated
      // sync.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        Completable.fromAction { CookieManager.getInstance().flush() }.io().subscribeEmpty()
      } else {
        @Suppress("DEPRECATION")
        CookieSyncManager.getInstance().sync()
      }
    }
  }

  fun setAppJs(value: String?) {
    appJs = value
  }

  fun setInitialSubject(value: PublishSubject<String>?) {
    initSubject = value
  }

  fun executeRequest(request: JsRequest) {
    // Example: method "get", params "1,2", fingerprint "f1", empty endParams gives "javascript:
    // Name.get(1,2,function (data) {…android.onGetResult(JSON.stringify(data), "f1");});". With
    // empty params the callback is the only argument.
    val params = if (request.params.length == 0) "" else request.params + ","
    val url = "javascript: " + jsInterfaceName + "." + request.method + "(" + params + "function (data) {\n" +
      "android.onGetResult(JSON.stringify(data), \"" + request.fingerprint + "\");\n" +
      "}" + request.endParams + ");"
    webView.loadUrl(url)
  }

  fun failPendingRequests(error: Throwable) {
    // Snapshotting and clearing before notifying keeps subscriber removals from touching the map
    // being iterated.
    val pendingRequests = HashMap(pendingRequests)
    this.pendingRequests.clear()

    for ((_, subject) in pendingRequests) {
      subject.onError(error)
    }
  }

  /**
   * Returns the "error" field when the response is a JSON object holding one, and null for
   * anything else, including non-JSON text.
   */
  fun extractError(response: String) =
    try {
      JSONObject(response).getString("error")
    } catch (e: JSONException) {
      null
    }

  fun setLoadDisposable(value: Disposable?) {
    loadDisposable = value
  }

  inner class InitialPageClient : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
      AppLogger.logDebug("js: onPageFinished = $url, canMakeRequests = $canMakeRequests, subject = $initSubject, validated = ${isValidPage(url)}")
      // Valid pages feed initSubject; an invalid page counts as an error only after requests have
      // been enabled.
      if (isValidPage(url)) {
        flushCookies()

        initSubject?.onNext(initialUrl)
        initSubject?.onComplete()
      } else if (canMakeRequests) {
        val error = Exception("loaded invalid page = $url")
        initSubject?.onError(error)
        initSubject?.onComplete()

        failPendingRequests(error)

        error.reportOrPrint()
      }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
      super.onReceivedError(view, errorCode, description, failingUrl)

      // Errors are reported unless the code is ERROR_CONNECT while the network reports connected;
      // a null connectivity result counts as disconnected.
      if (errorCode != WebViewClient.ERROR_CONNECT || MediaUtils.isNetworkConnected() != true) {
        val error = "$description, code = $errorCode"
        initSubject?.onError(Exception("Can't load initial page. $error"))
        initSubject?.onComplete()
      }
    }

    @SuppressLint("NewApi")
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
      // Only a killed renderer, not a crashed one, triggers destruction, and only when no requests
      // are pending; returning true marks the event as handled.
      val didCrash = detail.didCrash()

      // The renderer was killed rather than crashed, probably due to OOM.
      if (!didCrash) {
        destroyIfIdle()
      }

      // We consumed the crash event, don't throw exception
      return true
    }
  }

  fun <T> loadRequest(
    request: JsRequest,
    parser: (String) -> T,
    blocker: String? = null
  ): Observable<T> {
    // A null or false connectivity result fails at once with UnknownHostException.
    if (MediaUtils.isNetworkConnected() != true) {
      return Observable.error(UnknownHostException())
    }

    val subject = PublishSubject.create<String>()
    val logTag = request.fingerprint

    // All work starts on subscription, and share() lets several observers use one registration.
    return subject.doOnSubscribe {
      pendingRequests[request] = subject
      AppLogger.logDebug("js: load request on subscribe $logTag, ${this.canMakeRequests}")
      val initLoader = {
        if (canMakeRequests) {
          enqueueRequest(request)
        } else if (initSubject == null && isWebViewEnabled) {
          mainHandler.post {
            waitForInitialization().subscribe({}, {})
          }
        }
      }
      if (blocker != null) {
        // When a pending request with the blocker method exists, this request is enqueued only
        // after that one's subject completes.
        val blocked = pendingRequests.keys.lastOrNull { it.method == blocker }

        if (blocked != null) {
          pendingRequests[blocked]!!.subscribe({}, {}) { enqueueRequest(request) }
        } else {
          initLoader()
        }
      } else {
        initLoader()
      }
    }
      .map { parser(it) }
      .doOnDispose { pendingRequests.remove(request) }
      .doFinally { pendingRequests.remove(request) }
      .timeout(22000, TimeUnit.MILLISECONDS)
      .share()
  }

  /**
   * The drain chain starts only when the queue was empty before this add. Example: A added gives
   * size 1, so A runs after 10 ms; B added meanwhile gives size 2, so no new chain starts, and
   * after A runs, peek finds B and schedules it.
   */
  fun enqueueRequest(jsRequest: JsRequest) {
    requestQueue.add(jsRequest)

    fun execute(request: JsRequest) {
      mainHandler.postDelayed({
        executeRequest(request)
        requestQueue.remove(request)

        val nextRequest = requestQueue.peek()
        if (nextRequest != null) {
          execute(nextRequest)
        }
      }, 10)
    }

    if (requestQueue.size == 1) {
      execute(jsRequest)
    }
  }

  /**
   * The entry is removed before notifying, so a late duplicate result for the same fingerprint
   * only logs.
   */
  override fun onJsCallWithParam(param: String?, fingerprint: String) {
    val currentRequest = pendingRequests
      .keys
      .firstOrNull { it.fingerprint == fingerprint }
    val subject = if (currentRequest != null) {
      pendingRequests[currentRequest].also { pendingRequests.remove(currentRequest) }
    } else {
      null
    }

    AppLogger.logDebug("js: get result fingerprint = $fingerprint, result = $param")

    when {
      subject == null -> AppLogger.logDebug("js: current request is null")
      // A null or empty result errors with NullPointerException.
      param.isNullOrEmpty() -> subject.onError(NullPointerException("result is null"))
      else -> {
        val errorString = extractError(param)
        if (errorString == null) {
          subject.onNext(param)
          subject.onComplete()
        } else {
          val error = Exception(errorString)

          subject.onError(error)

          // This error logs out and fails every other pending request.
          if (errorString == "user is not authorized") {
            VkMenuComponent.logOut()

            failPendingRequests(error)
          }
        }
      }
    }
  }

  /**
   * Destroys only with no pending requests; the return value tells releaseInstance whether the
   * singleton can be dropped.
   */
  open fun destroyIfIdle(): Boolean {
    AppLogger.logDebug("js: destroy webview, current requests = ${pendingRequests.keys}")
    return if (pendingRequests.size == 0) {
      webView.destroy()
      true
    } else {
      false
    }
  }

  companion object {
    private var instance: WebViewVkController? = null

    /**
     * The VK site's address comes from the system properties "stellio.vk.url" and
     * "stellio.vk.mobile.url", so its pages can come from a server on this machine.
     */
    fun siteUrl(mobile: Boolean): String =
      if (mobile) System.getProperty("stellio.vk.mobile.url", "https://m.vk.com")!!
      else System.getProperty("stellio.vk.url", "https://vk.com")!!

    fun setInstance(value: WebViewVkController?) {
      instance = value
    }

    fun getInstance() = instance

    /**
     * Off the main thread this blocks until the main looper runs create; on it, create runs
     * inline, so no deadlock.
     */
    fun <T> callOnMainThread(create: () -> T): T {
      return if (Thread.currentThread() != Looper.getMainLooper().thread) {
        Observable.fromCallable { create() }.subscribeOn(AndroidSchedulers.mainThread()).blockingFirst()
      } else {
        create()
      }
    }

    fun getOrCreateInstance(): WebViewVkController {
      if (getInstance() == null) {
        // The controller builds a WebView, so it is constructed on the main thread.
        setInstance(callOnMainThread { WebViewVkController() })
      }

      return getInstance()!!
    }

    /**
     * The instance is kept while requests are pending.
     */
    fun releaseInstance() {
      val instance = getInstance()
      if (instance != null &&
        instance.destroyIfIdle()
      ) {
        setInstance(null)
      }
    }
  }
}
