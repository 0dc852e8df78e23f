/*
 * Runs the cookie-enabled, non-mobile site web view for the signed-in account, and sets it up at
 * construction only when an access token exists. A connectivity receiver is registered with each
 * setup, so the view can be rebuilt once the network returns. A positive auth report from the page
 * script finishes initialization and restarts the mobile controller. A negative report fails the
 * waiting subject, shows an error and logs out.
 */
package air.stellio.player.vk.api

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.vk.api.exceptions.NeedAuthException
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.plugin.VkMenuComponent
import air.stellio.player.vk.plugin.VkPlugin
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.net.ConnectivityManager
import org.json.JSONException
import org.json.JSONObject

class WebViewVkController : AbsWebViewController() {
    override val isCookieEnabled: Boolean
        get() = true

    override val initialUrl: String
        get() = siteUrl(false) + "/edit?act=personal"

    override val jsInterfaceName: String
        get() = "Stellio"

    private var receiver: BroadcastReceiver? = null

    /**
     * The receiver is dropped first; an unregister error is reported but does not stop the base
     * destroy.
     */
    override fun destroyIfIdle(): Boolean {
        if (receiver != null) {
            try {
                App.instance.unregisterReceiver(receiver)
            } catch (ignored: Exception) {
                ignored.reportOrPrint()
            }

            receiver = null
        }

        return super.destroyIfIdle()
    }

    /**
     * Mobile and OAuth hosts also start like the site's address, so they are excluded explicitly.
     */
    override fun isValidPage(url: String?) = url != null && url.startsWith(siteUrl(false)) && !url.startsWith(siteUrl(true)) &&
            !url.contains("oauth.vk.com")

    override fun setupWebView() {
        super.setupWebView()

        receiver = object : BroadcastReceiver() {
            // The first broadcast arrives right after registration and is skipped
            private var firstCallNetwork = false

            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null || intent.action == null) return
                when (intent.action) {
                    ConnectivityManager.CONNECTIVITY_ACTION -> {
                        AppLogger.logDebug("js: onConnectivityChange firstCallNetwork = $firstCallNetwork, hasInternet = ${MediaUtils.isNetworkConnected()}, $canMakeRequests")
                        if (!firstCallNetwork) {
                            firstCallNetwork = true
                            return
                        }

                        // Only an explicit true reloads, so a disconnect does nothing.
                        if (MediaUtils.isNetworkConnected() == true) {
                            reloadOnConnected()
                        }
                    }
                }
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver is registered on App.instance rather than on the view, so recreateWebView
        // and destroyIfIdle must unregister it.
        App.instance.registerReceiver(receiver, intentFilter)
    }

    /**
     * Requests are blocked and failed before the old view is destroyed. The old receiver is
     * unregistered before setupWebView registers a new one, so only one receiver stays active.
     */
    fun recreateWebView() {
        canMakeRequests = false
        failPendingRequests(Exception())

        webView.destroy()
        receiver?.let { App.instance.unregisterReceiver(it) }
        receiver = null
        webView = VkWebView(MutableContextWrapper(App.instance))
        initWebView()
        setupWebView()

        waitForInitialization().subscribeEmpty()
    }

    fun reloadOnConnected() {
        // Only a controller that was ready to make requests is rebuilt; one that is still
        // initializing is left alone.
        if (canMakeRequests) {
            recreateWebView()
        }
    }

    override fun onJsCall(json: String) {
        // A missing or malformed isAuth counts as not signed in, so bad JSON leads to the logout
        // branch.
        val isAuth = try {
            JSONObject(json).getBoolean("isAuth")
        } catch (e: JSONException) {
            false
        }

        mainHandler.post {
            try {
                if (isAuth) {
                    finishInitialization()
                    // After a successful sign-in, the mobile controller is reset if it was ready,
                    // and its initialization is started again.
                    val mobileController = VkPlugin.vkMobileWebViewController
                    if (mobileController.canMakeRequests) {
                        mobileController.stopAndReset()
                    }
                    mobileController.waitForInitialization().subscribeEmpty()
                } else {
                    initializationSubject?.onError(NeedAuthException())
                    ToastManager.showLongMessage(ResourcesHelper.getString(R.string.auth_error))
                    VkMenuComponent.logOut()
                }
            } catch (e: JSONException) {
                e.reportOrPrint()
                initializationSubject?.onError(e)
            } finally {
                // The subject is cleared on every path, so a later report finds nothing to fail.
                initializationSubject = null
            }
        }
    }

    init {
        // Without an access token, no setup runs and no receiver is registered until
        // recreateWebView.
        if (VkAccount.getInstance().hasAccessToken) {
            setupWebView()
        }
    }
}
