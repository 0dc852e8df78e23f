/*
 * Handles VK sign-in. logInVk starts the SDK login with a fixed list of scopes, and
 * onActivityResultVk takes the result. On a usable token it sets up the web view, waits for it,
 * fetches the profile and stores the account, then calls logIn. logIn posts the log-in message and
 * starts waiting on both web view controllers if either is not ready yet.
 */
package air.stellio.player.vk.plugin

import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.Utils.subscribeEmpty
import air.stellio.player.vk.api.AbsWebViewController
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.sdk.VKAccessToken
import air.stellio.player.vk.sdk.VKCallback
import air.stellio.player.vk.sdk.VKSdk
import air.stellio.player.vk.sdk.api.VKError
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import androidx.fragment.app.Fragment
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

fun logIn() {
    logInAndRefresh()
}

private fun logInAndRefresh() {
    // Posted before the controllers are checked, so menus react without waiting for
    // initialization.
    EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.vk_log_in"))
    // The wait is started only for a controller that cannot make requests yet. Its result is
    // subscribed and otherwise ignored.
    if (!AbsWebViewController.getOrCreateInstance().canMakeRequests) {
        AbsWebViewController.getOrCreateInstance().waitForInitialization().subscribeEmpty()
    }

    if (!VkPlugin.vkMobileWebViewController.canMakeRequests) {
        VkPlugin.vkMobileWebViewController.waitForInitialization().subscribeEmpty()
    }
}

fun Fragment.logInVk() {
    VKSdk.login(this, "audio", "notify", "friends",
            "wall", "groups", "status", "offline")
}

fun Activity.onActivityResultVk(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Returns the SDK's boolean, which VkMenuComponent.onActivityResult passes up as handled or
    // not.
    return VKSdk.onActivityResult(requestCode, resultCode, data, object : VKCallback<VKAccessToken> {
        @SuppressLint("CheckResult")
        override fun onResult(res: VKAccessToken?) {
            AppLogger.logDebug("onResult vk $res")
            // A null result or an empty token is ignored without any message.
            if (res != null && !res.accessToken.isNullOrEmpty()) {
                val progressDialog = ProgressDialog(this@onActivityResultVk)
                progressDialog.setMessage(ResourcesHelper.getString(R.string.authorization))
                // The dialog cannot be cancelled by the user. It closes only on a loaded profile
                // or through onError.
                progressDialog.setCanceledOnTouchOutside(false)
                progressDialog.setCancelable(false)
                progressDialog.show()
                // The web view is set up before waiting on its initialization, and the profile
                // request starts only after that wait completes.
                AbsWebViewController.getOrCreateInstance().setupWebView()
                val onError = { error: Throwable ->
                    progressDialog.dismiss()
                    error.reportOrPrint()
                }
                AbsWebViewController.getOrCreateInstance().waitForInitialization()
                        .subscribe(Action {
                            VkApi.getProfile()
                                    .io()
                                    .subscribe(Consumer<Profile> { profile ->
                                        AppLogger.logDebug("user id = $profile")
                                        progressDialog.dismiss()
                                        // The account is stored before logIn, so handlers of the
                                        // log-in message already see the new token.
                                        VkAccount.getInstance().updateFrom(profile, res.accessToken!!, profile.id)
                                        logIn()
                                    }, Consumer<Throwable> { onError(it) })
                        }, Consumer<Throwable> { onError(it) })
            }
        }

        override fun onError(error: VKError?) {
            // An error without a message, or a null error, shows nothing.
            error?.apply {
                errorMessage?.let {
                    ToastManager.showShortMessage("${this@onActivityResultVk.getString(R.string.error)}: $it")
                }
            }
        }

    })
}

fun isVkSupported(): Boolean {
    return true
}
