/*
 * Checks an activation code for one store theme, passed in as StoreEntryData. Each secure
 * preference it writes is keyed by that theme's id. On success it stores per-theme markers and
 * opens a ThemeBoundKeyDialog for the same theme. A failed check resets the theme's key marker to
 * "no". The subtitle gets a clickable link to the themes page.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.StoreEntryActivity
import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.R
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import io.reactivex.Observable

class ActivationThemeDialog : AbsActivationCodeDialog() {
    companion object {
        private const val THEME = "theme"

        /**
         * The code is put into the arguments only when it is not null.
         */
        fun newInstance(data: StoreEntryData, code: String? = null) =
            ActivationThemeDialog().putArgs {
                putParcelable(THEME, data)
                code?.let { putString("code", code) }
            }
    }

    private lateinit var theme: StoreEntryData
    override val buyPlaceName: String = "music-player.example/themes"
    override val isTextChangedVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is read in onCreate so it is set before the views or any callback use it.
        theme = arguments!!.getParcelable<StoreEntryData>(THEME)!!
    }

    /**
     * The three per-theme markers are written before the isInvalid check. The cast assumes the
     * dialog is hosted by a StoreEntryActivity, and the activity is taken before dismiss so its
     * fragment manager can still show the next dialog.
     */
    override fun onCodeAccepted() {
        val id = theme.id
        with(securePreferences) {
            put(id + AbsMainActivity.promoSuffix(), "ok")
            put(id + AbsMainActivity.keySuffix, "ok")
            put(id + AbsMainActivity.codeSuffix(), getPromoCode())
        }

        if (!isInvalid) {
            val activity = this.activity as StoreEntryActivity
            dismiss()
            ThemeBoundKeyDialog.newInstance(true, theme)
                .show(activity.supportFragmentManager, ThemeBoundKeyDialog::class.java.simpleName)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textOnSite.text = Html.fromHtml("<u>music-player.example/themes</u>")
        // Replaces the bare domain in the subtitle with an HTML anchor. LinkMovementMethod makes
        // it clickable, and a transparent highlight hides the tap colour.
        textSubTitle.text = Html.fromHtml(getString(R.string.activation_code_subtitle).replace(
            oldValue = "music-player.example",
            newValue = "<a href=\"https://music-player.example/themes\">music-player.example/themes</a>"
        ))
        textSubTitle.movementMethod = LinkMovementMethod.getInstance()
        textSubTitle.highlightColor = Color.TRANSPARENT
    }

    override fun getCheckCodeTask(code: String): Observable<Boolean> {
        // The bind value is read once when the task is built, not when the Observable is
        // subscribed.
        val bind = securePreferences["bind"]
        return Observable.fromCallable {
            StellioApi.checkCode(code, bind = bind, purchase = theme.id)
        }
    }

    override fun onLinkedClick() {
        val theme = theme
        ThemeBoundKeyDialog.newInstance(false, theme)
            .show(activity!!.supportFragmentManager, ThemeBoundKeyDialog::class.java.simpleName)
    }

    /**
     * Sets the key marker to "no", overwriting the "ok" that onCodeAccepted writes for this theme.
     */
    override fun onCheckError(errorMessage: String) {
        super.onCheckError(errorMessage)
        securePreferences.put(
            theme.id + AbsMainActivity.keySuffix,
            "no"
        )
    }
}
