/*
 * Bound-key dialog that supplies the stored "code" value as the account, builds the activation
 * check task, and reacts to the outcomes the base class reports. A successful unbind unlocks the
 * license app-wide and broadcasts the license-resolved action. It also records promo, bind and
 * from values in secure preferences, then closes itself and any ActivationCodeDialog found under
 * its class-name tag. An optional callback runs after each dismissal.
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.Datas.v.MessageBundleBuilder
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

    /**
     * This is read from secure preferences on every access and is not cached.
     */
    override val bindAccount: String?
        get() = securePreferences["code"]

    private var dismissListener: BaseDialog.Callback? = null

    override fun onBindSucceeded() {
        dismiss()

        ToastManager.showShortMessage(getString(R.string.successfully))
    }

    /**
     * fromCallable defers the check until subscription, and it runs again for each subscriber.
     */
    override fun createCheckBoundTask(key: String?, payload: String): Observable<Boolean> =
            Observable.fromCallable(ActivationCodeDialog.ActivationCheckTask(key, payload, "player"))

    override fun onUnbindSucceeded() {
        App.instance.resolvedLicense = ResolvedLicense.Unlocked
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.license_resolved"))
        securePreferences.put("promo", "ok")

        // bindKey comes from the base class and is persisted so the binding survives restarts.
        securePreferences.put("bind", bindKey)
        securePreferences.put("from", "purchase")

        ToastManager.showShort(R.string.successfully)

        dismiss()
        // Close the activation code dialog that may still be open underneath
        val activationCodeDialog = activity!!.supportFragmentManager.findFragmentByTag(ActivationCodeDialog::class.java.simpleName) as DialogFragment?
        activationCodeDialog?.dismiss()
    }

    fun setDismissListener(dismissListener: BaseDialog.Callback) {
        this.dismissListener = dismissListener
    }

    /**
     * The callback runs on every dismissal, including those from both success paths.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (dismissListener != null) {
            dismissListener!!.run2()
        }
    }

    companion object {

        fun newInstance(isBindElseAlready: Boolean): BoundKeyDialog {
            val result = BoundKeyDialog()
            val args = Bundle()
            // The flag is stored for the base class and is not read in this file.
            args.putBoolean("bindElseAlready", isBindElseAlready)
            result.arguments = args

            return result
        }

    }

}
