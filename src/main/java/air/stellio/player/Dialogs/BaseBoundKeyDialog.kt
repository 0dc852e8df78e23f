/*
 * Lets the user pick a Google or VK account, builds a key from it ("gp_" or "vk_" plus the
 * account's name or id) and runs a check task supplied by a subclass against that key, showing a
 * refresh indicator while it runs. A Google click opens the account picker, whose answer returns
 * through onActivityResult. A VK click checks at once, or without a token calls logInVk and
 * resumes when the EventBus delivers the log-in message. The bindElseAlready argument, read in
 * onCreate, sets the mode: it picks the label text, decides whether bindAccount reaches the task
 * and chooses which success callback runs.
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.R
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ToastManager
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.plugin.VkPlugin
import air.stellio.player.vk.plugin.logInVk
import air.stellio.player.vk.plugin.onActivityResultVk

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.google.android.gms.common.AccountPicker
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.functions.Consumer
import io.reactivex.Observable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

abstract class BaseBoundKeyDialog : AbsThemedDialog(), View.OnClickListener {
    protected lateinit var pullToRefreshAttacher: PullToRefreshAttacher
    /**
     * Set when checkBound starts a task and cleared in both its result and error callbacks; while
     * true, clicks and further checks are ignored.
     */
    protected var checkInProgress = false

    /**
     * Holds the key of the latest check; being lateinit, reading it before the first checkBound
     * call throws.
     */
    protected lateinit var bindKey: String
    protected var isBindElse = false
        private set

    override val layoutResId: Int
        get() = R.layout.dialog_bound_key

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        pullToRefreshAttacher = createPullToRefreshAttacher(view, null)

        view.findViewById<View>(R.id.linearGoogle).setOnClickListener(this)
        // Without the VK plugin the VK row is hidden and gets no click listener, so only the
        // Google path can start a check.
        val vkPlugin = App.pluginController.findPlugin(VkPlugin.pluginPackage)
        if (vkPlugin == null) {
            val vkView = view.findViewById<View>(R.id.linearVk)
            vkView.visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.linearVk).setOnClickListener(this)
        }


        val textBound = view.findViewById<TextView>(R.id.textBound)
        if (isBindElse) {
            textBound.text = getString(R.string.bind_for_sec)
        } else {
            textBound.text = getString(R.string.sign_in_bound)
        }

        // Registration is undone in onDestroyView(). It lets onMessageReceived resume the check after
        // logInVk finishes.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The dialog must be created with arguments or this throws; a missing bindElseAlready flag
        // reads as false.
        val arg = arguments!!
        isBindElse = arg.getBoolean("bindElseAlready")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View) {
        if (checkInProgress) return

        when (v.id) {
            R.id.linearGoogle -> {
                try {
                    val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"),
                            false, null, null, null, null)
                    startActivityForResult(intent, 423)
                } catch (e: ActivityNotFoundException) {
                    ToastManager.showShortMessage(getString(R.string.error) + ": "
                            + e.message)
                }
            }
            R.id.linearVk -> {
                val account = VkAccount.getInstance()
                if (account.hasAccessToken) {
                    checkBound("vk_" + account.userId)
                } else {
                    logInVk()
                }
            }
        }
    }

    @Subscribe
    fun onMessageReceived(event: MessageBundleBuilder) {
        if (event.message == "air.stellio.player.action.vk_log_in") {
            checkBound("vk_" + VkAccount.getInstance().userId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 423 with result code -1 is taken as a picked Google account, keyed by its
        // authAccount extra; every other result is handed to onActivityResultVk so a VK log-in
        // started by logInVk can complete.
        if (requestCode == 423 && resultCode == -1) {
            checkBound("gp_" + data!!.getStringExtra("authAccount"))
        } else {
            val activity = activity
            if (activity != null) {
                activity.onActivityResultVk(requestCode, resultCode, data)
            }
        }
    }

    private fun checkBound(key: String) {
        if (checkInProgress) return

        checkInProgress = true
        bindKey = key
        pullToRefreshAttacher.setRefreshing(true)
        val task = Async.applyScheduler(createCheckBoundTask(
                if (isBindElse) bindAccount else null, key
        ))
        // Binding to ON_DESTROY disposes the task if the dialog is destroyed first, so neither
        // callback runs after that point.
        task.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe(
                Consumer<Boolean> { p ->
                    checkInProgress = false
                    pullToRefreshAttacher.setRefreshing(false)
                    // A null result, or any failed result in bind mode, shows the unknown-error
                    // toast, while false in the other mode reports a wrong bound account. True
                    // calls onBindSucceeded in bind mode and onUnbindSucceeded otherwise.
                    if (p == null || !p) {
                        if (isBindElse || p == null) {
                            ToastManager.showShortMessage(getString(R.string.error_unknown))
                        } else {
                            ToastManager.showShortMessage(getString(R.string.error_bound_is_wrong))
                        }
                    } else {
                        if (isBindElse) {
                            onBindSucceeded()
                        } else {
                            onUnbindSucceeded()
                        }
                    }
                },
                Consumer<Throwable> { e ->
                    checkInProgress = false
                    pullToRefreshAttacher.setRefreshing(false)
                    Errors.toastErrorHandler(e)
                })
    }

    protected abstract val bindAccount: String?

    protected abstract fun onBindSucceeded()

    protected abstract fun onUnbindSucceeded()

    /**
     * Receives bindAccount in bind mode and null otherwise, plus the prefixed key; checkBound
     * wraps the result with Async.applyScheduler before subscribing.
     */
    protected abstract fun createCheckBoundTask(nameForBind: String?, key: String): Observable<Boolean>
}
