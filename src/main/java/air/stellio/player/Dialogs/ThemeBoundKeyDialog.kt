/*
 * Bind-key dialog for a store theme, which is read from the "skin" argument in onCreate. Binding
 * state lives in securePreferences under keys built from the theme id plus a suffix: bindSuffix
 * holds the bound account and keySuffix marks the key as "ok". After an unbind succeeds, it stores
 * the key, closes any shown ActivationThemeDialog and itself, then has StoreEntryActivity refresh
 * its purchase.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.StoreEntryActivity
import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.securePreferences

import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import io.reactivex.Observable

class ThemeBoundKeyDialog : BaseBoundKeyDialog() {

    private lateinit var themeData: StoreEntryData

    override val bindAccount
        get() = securePreferences.get("${themeData.id}${AbsMainActivity.bindSuffix}")

    override fun onBindSucceeded() {
        dismiss()
    }

    override fun onUnbindSucceeded() {
        val activity = activity as StoreEntryActivity
        securePreferences
            .put(
                "${themeData.id}${AbsMainActivity.bindSuffix}",
                bindKey
            )
        securePreferences
            .put(
                "${themeData.id}${AbsMainActivity.keySuffix}",
                "ok"
            )

        (activity.supportFragmentManager
            .findFragmentByTag(
                ActivationThemeDialog::class.java.simpleName
            ) as DialogFragment?)?.dismiss()
        dismiss()
        // When isBindElse is set, the refresh is left to onDismiss, which does it only for a
        // purchased theme.
        if (!isBindElse) {
            activity.clearPurchaseAndRefresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // themeData is lateinit, so bindAccount and createCheckBoundTask must not run before
        // onCreate.
        themeData = arguments!!.getParcelable<StoreEntryData>("skin")!!
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (isBindElse && themeData.isPurchased) {
            (activity as StoreEntryActivity).clearPurchaseAndRefresh()
        }
    }

    companion object {
        fun newInstance(themeBindElse: Boolean, themeData: StoreEntryData) =
            ThemeBoundKeyDialog().putArgs {
                putBoolean("bindElseAlready", themeBindElse)
                putParcelable("skin", themeData)
            }
    }

    override fun createCheckBoundTask(bindAccount: String?, bindKey: String): Observable<Boolean> {
        // fromCallable delays the server check until the Observable is subscribed.
        return Observable.fromCallable { StellioApi.checkBoundTheme(bindAccount, bindKey, themeData.id) }
    }
}
