/*
 * Checks a license activation code against the server and, on success, unlocks the app and saves
 * the code in secure preferences. The code check runs through ActivationCheckTask, wrapped in an
 * Observable from getCheckCodeTask. The base class supplies the rest of the flow. The result
 * reaches other screens as a license_resolved event on EventBus, either at once or after a
 * BoundKeyDialog closes.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Apis.StellioApi
import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.R
import air.stellio.player.Utils.ToastManager
import android.os.Bundle
import android.view.View
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.Callable

class ActivationCodeDialog : AbsActivationCodeDialog() {
    companion object {

        /**
         * The analytics source and an optional code are passed as arguments; a null code is still
         * put under "code".
         */
        fun newInstance(analyticSource: String, code: String? = null) =
            ActivationCodeDialog().putArgs {
                putString("source", analyticSource)
                putString("code", code)
            }

        /**
         * Writes three markers in a row so later license checks can find the saved code and where
         * it came from.
         */
        fun saveLicenseCode(code: String) {
            with(securePreferences) {
                put("promo", "ok")
                put("code", code)
                put("from", "purchase")
            }
        }
    }

    override val buyPlaceName: String = "music-player.example/buy"
    override val isTextChangedVisible: Boolean = true

    /**
     * The license is unlocked and saved before the dialog is dismissed. The "appoftheday" code
     * skips the key-binding step and posts the event straight away.
     */
    override fun onCodeAccepted() {
        App.instance.resolvedLicense = ResolvedLicense.Unlocked
        saveLicenseCode(getPromoCode()!!)
        App.jobAppUpdateByCode.restart("code")

        ToastManager.showShort(R.string.successfully)
        dismiss()

        if ("appoftheday" != getPromoCode()) {
            with(BoundKeyDialog.newInstance(true)) {
                show(this@ActivationCodeDialog.activity!!.supportFragmentManager, BoundKeyDialog::class.java.simpleName)
                // For every other code, license_resolved is posted only once the BoundKeyDialog
                // has been dismissed.
                setDismissListener(BaseDialog.Callback {
                    EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.license_resolved"))
                })
            }
        } else {
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.license_resolved"))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textOnSite.setText(R.string.stellio_url)
    }

    /**
     * fromCallable runs the server check only when the Observable is subscribed, and an exception
     * it throws reaches subscribers as onError.
     */
    override fun getCheckCodeTask(code: String): Observable<Boolean> =
        Observable.fromCallable(ActivationCheckTask(code, bind = null, purchase = "player"))

    override fun onLinkedClick() {
        BoundKeyDialog.newInstance(false)
            .showNow(activity!!.supportFragmentManager, "BoundKeyDialog")
    }

    /**
     * Wraps one server check as a Callable. The constructor parameters are passed unchanged to
     * StellioApi.checkCode; this dialog always gives a null bind and the "player" purchase.
     */
    class ActivationCheckTask(
        private val code: String?,
        private val bind: String?,
        private val purchase: String
    ) : Callable<Boolean> {
        @Throws(Exception::class)
        override fun call(): Boolean {
            return StellioApi.checkCode(code, bind, purchase)
        }
    }
}
