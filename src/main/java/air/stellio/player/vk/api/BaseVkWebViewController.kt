/*
 * Sets up an inherited web view with cookies off and image loading blocked. It marks
 * initialization done when the page script calls back. It can also abort everything, so that
 * pending requests fail and initialization has to start over.
 */
package air.stellio.player.vk.api

import air.stellio.player.Helpers.AppLogger
import android.os.Build
import android.webkit.WebSettings

abstract class BaseVkWebViewController : AbsWebViewController() {
    override val isCookieEnabled: Boolean
        get() = false

    init {
        setupWebView()

        webView.settings.blockNetworkImage = true
        webView.settings.loadsImagesAutomatically = false
        // Mixed content mode exists only from Lollipop on, so older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
    }

    override fun onJsCall(json: String) {
        AppLogger.logDebug("js: onDataInitialized")

        // The subject is cleared only after finishInitialization runs, inside the same posted
        // task.
        mainHandler.post {
            finishInitialization()
            initializationSubject = null
        }
    }

    fun stopAndReset() {
        initSubject = null
        canMakeRequests = false
        initializationSubject = null

        webView.stopLoading()

        failPendingRequests(Exception())
    }
}
