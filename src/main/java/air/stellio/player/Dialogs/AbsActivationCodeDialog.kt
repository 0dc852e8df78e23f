/*
 * Runs the activation-code dialog flow: it reads a code from the edit field, checks its format
 * locally, then verifies it through a subclass-supplied Observable and reports the result. Input
 * arrives from the check button, an IME action or a "code" argument, and each of these goes
 * through checkCode, then isValidCode, then verifyCode, which ends in onCodeAccepted, a wrong-code
 * toast or onCheckError. The isChecking flag is shared by these steps and stops a second request
 * while one is running. Before Android Q, the READ_PHONE_STATE permission is requested before an
 * argument code is checked automatically, and onRequestPermissionsResult picks the check up again
 * once permission is granted.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.BuyActivity
import air.stellio.player.BuildConfig
import air.stellio.player.Fragments.local.runOnce
import air.stellio.player.R
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.TextStyleUtils
import air.stellio.player.Utils.ToastManager

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.util.regex.Pattern

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

abstract class AbsActivationCodeDialog : BaseColoredDialog(), View.OnClickListener {
    /**
     * Serves only as a busy indicator: it is switched on when a check starts and off when a result
     * or error arrives, and it is built with no refresh listener.
     */
    protected lateinit var pullToRefreshAttacher: PullToRefreshAttacher

    /**
     * Read from the "source" argument in onCreate and handed to the buy screen.
     */
    private var source: String? = null

    private lateinit var buttonCheck: View
    protected lateinit var textOnSite: TextView
    protected lateinit var textChanged: TextView
    protected lateinit var textSubTitle: TextView
    protected lateinit var editPromo: EditText

    /**
     * Holds the last submitted text, even when that text failed the format check.
     */
    private var promoCode: String? = null
    /**
     * Set just before verifyCode and cleared in both result callbacks; while it is true, checkCode
     * returns before starting another request.
     */
    private var isChecking = false

    /**
     * An emitted true means the code is accepted; false or null is reported as a wrong code.
     */
    protected abstract fun getCheckCodeTask(code: String): Observable<Boolean>

    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    protected abstract val buyPlaceName: String

    protected fun checkCode() {
        // The keyboard is hidden first, even when a check is already running or the code is
        // rejected.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editPromo.windowToken, 0)

        if (isChecking) return

        val code = editPromo.text.toString()
        promoCode = code

        if (isValidCode(code)) {
            pullToRefreshAttacher.setRefreshing(true)

            isChecking = true

            verifyCode(code)
        } else {
            ToastManager.showShortMessage(getString(R.string.error) + ": " + getString(R.string.code_is_invalid))
        }
    }

    /**
     * Does nothing without a "code" argument; otherwise it fills the field and takes the same path
     * as a button tap.
     */
    fun checkCodeFromArguments() {
        val argsCode = arguments?.getString("code")
        argsCode?.let {
            editPromo.setText(argsCode)
            checkCode()
        }
    }

    protected fun getSource(): String? {
        return source
    }

    protected fun getPromoCode(): String? {
        return promoCode
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editPromo = view.findViewById(R.id.editNewPlaylist)

        buttonCheck = view.findViewById(R.id.buttonCheck)
        buttonCheck.setOnClickListener(this)

        val textLinked = view.findViewById<TextView>(R.id.textLinked)
        textLinked.setOnClickListener(this)
        textLinked.text = TextStyleUtils.underline(getString(R.string.bound_keyq))

        textChanged = view.findViewById(R.id.textChanged)
        textChanged.setOnClickListener(this)
        textChanged.text = TextStyleUtils.underline(getString(R.string.changed_device))
        // Kept hidden until a wrong-code result arrives, and shown then only if
        // isTextChangedVisible is true.
        textChanged.visibility = View.INVISIBLE

        pullToRefreshAttacher = createPullToRefreshAttacher(view, null)

        // Done, Next, Go and Search all submit the code and consume the action; other actions
        // return false so default handling goes on.
        editPromo.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEARCH) {

                checkCode()

                return@OnEditorActionListener true
            }
            false
        })

        textOnSite = view.findViewById(R.id.textOnSite)
        textSubTitle = view.findViewById(R.id.textSubTitle)

        // When this build flag is set, the buy link is hidden and gets no click listener;
        // otherwise the check button may be tinted, depending on the theme attribute.
        if (BuildConfig.GOOGLE_PLAY_VERSION) {
            textOnSite.visibility = View.INVISIBLE
        } else {
            textOnSite.setOnClickListener(this)
            if (ResourcesHelper.getBooleanFromAttr(R.attr.dialog_right_button_background_colored, context!!))
                buttonCheck.background.colorFilter = BaseColoredDialog.createFilter(context!!)
        }

        // Starts as true and is changed only inside the runOnce block, so if that block does not
        // run, the argument code is checked at once.
        var isPermissionGranted = true

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            runOnce({
                val fragmentActivity = activity as FragmentActivity
                isPermissionGranted = ContextCompat.checkSelfPermission(fragmentActivity,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                if (!isPermissionGranted) {
                    requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE),
                            AbsMainActivity.RECORD_REQUEST_CODE)
                }
            }, PERMISSION_ASKED_KEY)
        }

        if (isPermissionGranted) {
            checkCodeFromArguments()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog must be created with an arguments bundle; a missing bundle throws here.
        source = arguments!!.getString("source")
    }

    open fun openBuyScreen() {
        BuyActivity.onClickStellioruForPurchase(activity!!, source, buyPlaceName, false)
    }

    fun verifyCode(code: String) {
        val observer = getCheckCodeTask(code)
        // Binding until ON_DESTROY stops the callbacks from reaching a destroyed dialog.
        Async.applyScheduler(observer).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer { aBoolean ->
                    isChecking = false
                    pullToRefreshAttacher.setRefreshing(false)
                    if (aBoolean != null && aBoolean) {
                        onCodeAccepted()
                    } else {
                        ToastManager.showShortMessage(getString(R.string.error) + ": " + getString(R.string.code_is_wrong))
                        if (isTextChangedVisible) {
                            textChanged.visibility = View.VISIBLE
                        }
                    }
                }, Consumer { throwable ->
                    throwable.printDebug()
                    // The throwable is turned into a message and routed through onCheckError,
                    // which subclasses may override.
                    onCheckError(Errors.toErrorMessage(throwable))
                })
    }

    protected abstract val isTextChangedVisible: Boolean

    protected abstract fun onCodeAccepted()

    // Accepts codes in the XXXX-XXXX-XXXX-XXXX form or the special "appoftheday" code
    fun isValidCode(code: String?): Boolean {
        if (TextUtils.isEmpty(code)) return false
        val trimmedCode = code!!.trim { it <= ' ' }
        // "ab12-CD34-ef56-GH78" matches; "ab12-CD34-ef56" fails because it has only three groups.
        // Characters at or below a space are trimmed first, but verifyCode receives the untrimmed
        // text.
        val pattern = Pattern.compile("[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}")
        val matcher = pattern.matcher(trimmedCode)
        return matcher.matches() || trimmedCode == "appoftheday"
    }

    /**
     * isChecking is always reset here, while the spinner and the toast depend on the inherited
     * isInvalid state.
     */
    protected open fun onCheckError(errorMessage: String) {
        isChecking = false
        if (!isInvalid) {
            pullToRefreshAttacher.setRefreshing(false)

            ToastManager.showShortMessage(getString(R.string.error) + ": " + errorMessage)
        }
    }

    protected abstract fun onLinkedClick()

    /**
     * Lets subclasses set or clear the re-entry guard directly.
     */
    protected fun setChecking(checking: Boolean) {
        isChecking = checking
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonCheck -> checkCode()
            R.id.textOnSite -> openBuyScreen()
            R.id.textChanged ->
                try {
                    startActivity(IntentUtils.buildViewIntent("vendor.example/upd_key"))
                } catch (ignored: ActivityNotFoundException) {
                    ToastManager.showShort(R.string.fnct_not_available)
                }

            R.id.textLinked -> onLinkedClick()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == AbsMainActivity.RECORD_REQUEST_CODE) {
            // An empty result, as from a cancelled request, counts as a denial and shows the
            // explanation dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val isPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (isPermissionGranted)
                    checkCodeFromArguments()
            } else {
                // Confirming this dialog repeats the same request code, so the result comes back
                // to this method; the dialog can be cancelled to give up.
                val dialog = PermissionDialog.create(AbsMainActivity.RECORD_REQUEST_CODE)
                dialog.isCancelable = true
                dialog.setOnConfirmListener {
                    requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE),
                            AbsMainActivity.RECORD_REQUEST_CODE)
                }
                dialog.showDialog(requireFragmentManager(), "PermissionDialog")
            }
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)

        // Uses the same theme check as onViewCreated so the button tint follows colour changes,
        // though here it runs whatever the build flag is.
        if (ResourcesHelper.getBooleanFromAttr(R.attr.dialog_right_button_background_colored, context!!))
            buttonCheck.background.colorFilter = colorFilter
    }

    /**
     * Inflated by AbsThemedDialog.createContent.
     */
    override val layoutResId: Int
        get() = R.layout.dialog_activation_code

    companion object {
        private const val PERMISSION_ASKED_KEY = "permission_phone_asked"
    }
}
