package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.Datas.AppEvents
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.R
import air.stellio.player.Utils.ToastManager

import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import io.reactivex.Observable

import org.greenrobot.eventbus.EventBus

class BoundKeyDialog : BaseBoundKeyDialog() {

    override val bindAccount: String?
        get() = securePreferences.getString("code")

    private var dismissListener: BaseDialog.Callback? = null

    override fun onBindSucceeded() {
        H0()

        ToastManager.instance.showShortMessage(getString(R.string.successfully))
    }

    override fun createCheckBoundTask(key: String?, payload: String?): Observable<Boolean> =
            Observable.fromCallable(ActivationCodeDialog.ActivationCheckTask(key, payload, "player"))

    /**
     * The license state is set and broadcast first, then the promo, bind key and purchase source
     * are written.
     */
    override fun onUnbindSucceeded() {
        App.context.resolvedLicense = ResolvedLicense.Unlocked
        EventBus.getDefault().post(AppEvents.MessageBundleBuilder("air.stellio.player.action.license_resolved"))
        securePreferences.putString("promo", "ok")

        securePreferences.putString("bind", bindKey)
        securePreferences.putString("from", "purchase")

        ToastManager.instance.showShort(R.string.successfully)

        H0()
        // Close the activation code dialog that may still be open underneath
        val activationCodeDialog = activity!!.supportFragmentManager.findFragmentByTag(ActivationCodeDialog::class.java.simpleName) as DialogFragment?
        activationCodeDialog?.H0()
    }

    fun setDismissListener(dismissListener: BaseDialog.Callback) {
        this.dismissListener = dismissListener
    }

    /**
     * The listener is a plain field, so it is lost when the fragment is recreated and no callback
     * fires afterwards.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (dismissListener != null) {
            dismissListener!!.onDialogDismissed()
        }
    }

    companion object {

        fun newInstance(isBindElseAlready: Boolean): BoundKeyDialog {
            val result = BoundKeyDialog()
            val args = Bundle()
            // The only argument; this class never reads it.
            args.putBoolean("bindElseAlready", isBindElseAlready)
            result.arguments = args

            return result
        }

    }

}
