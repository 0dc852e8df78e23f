/*
 * Sells the all-inclusive pack on the shared purchase layout. onCreate inflates activity_buy,
 * wires the buttons, starts a Google Play checker and shows the all-inclusive price once the
 * monetization config arrives. The screen closes with is_success on either of two paths. One is
 * the checker's licence effect reporting AllInclusive. The other is onResume seeing a newly gained
 * full-access licence that resolves to AllInclusive, as after an activation code.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Apis.models.priceByLanguage
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Dialogs.ActivationCodeDialog
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.R
import air.stellio.player.remoteConfig
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer

/**
 * Purchase screen of the all-inclusive pack (the player and every theme), opened from the store's
 * banner. It returns "is_success" once the all-inclusive licence is resolved.
 */
class AllInclusiveActivity : AbsBuyActivity() {

    override fun getProductId(): String = "stellio_all_inclusive"

    override fun showActivationDialog() {
        ActivationCodeDialog.newInstance(SOURCE)
                .show(supportFragmentManager, ActivationCodeDialog::class.java.simpleName)
    }

    override fun isInAppPurchaseDonateEnabled(): Boolean = remoteConfig.getBoolean("in_app_purchase_donate")

    override fun openSiteForPurchase(allInclusive: Boolean) {
        // The allInclusive argument is ignored; this screen always asks the site for the
        // all-inclusive page.
        BuyActivity.onClickStellioruForPurchase(this, SOURCE, "player.example/buy", true)
    }

    override fun updateBehindImage() {
        behindImage().setImageDrawable(mainImage().drawable)
    }

    override fun onPremiumStateChanged(premiumUnlocked: Boolean, hadPremiumBefore: Boolean) {
        // Full access alone is not enough: a premium licence that is not all-inclusive leaves the
        // screen open.
        if (App.instance.resolvedLicense == ResolvedLicense.AllInclusive) {
            finishWithResult()
        }
    }

    /**
     * Both flags are ignored; the result carries only is_success, not the base class's
     * is_google_play_purchased extra.
     */
    override fun finishWithResult(afterPurchase: Boolean, fromGooglePlay: Boolean) {
        setResult(RESULT_OK, Intent().putExtra("is_success", true))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content must be set before initViews, which looks up its views by id.
        setContentView(R.layout.activity_buy)
        initViews()
        checker = GooglePlayPurchaseChecker.createChecker(this, BillingListener(), true)
        // Reads the checker's playerLicense rather than the emitted value. The app licence is set
        // before finishing, so the rest of the player sees the new licence.
        checker!!.licenseEffect.observe(this, Observer {
            if (GooglePlayPurchaseChecker.playerLicense == ResolvedLicense.AllInclusive) {
                App.instance.resolvedLicense = ResolvedLicense.AllInclusive
                finishWithResult(afterPurchase = true, fromGooglePlay = true)
            }
        })
        setPriceExtractor { it?.allInclusivePrices?.priceByLanguage() }
    }

    private companion object {
        const val SOURCE = "all_inclusive_banner"
    }
}
