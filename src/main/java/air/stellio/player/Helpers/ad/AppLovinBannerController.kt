/*
 * Adapts an AppLovin banner view to the shared BannerController lifecycle. createAdView builds the
 * view, routes its load callbacks to the constructor lambdas and emits it at once; loadAd requests
 * the next ad; release detaches the listener, destroys the view and clears it. The height it
 * reports is fixed by device type, so the banner is not adaptive.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.AbsMainActivity
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdkUtils
import io.reactivex.Observable

class AppLovinBannerController(
    act: AbsMainActivity,
    bannerId: String,
    onFailedToLoad: ((Any?) -> Unit),
    onAdLoaded: ((Int) -> Unit)
) : BannerController<AppLovinAdView>(act, bannerId, onFailedToLoad, onAdLoaded) {

    override fun release() {
        super.release()

        adView?.apply {
            setAdViewEventListener(null)
            destroy()
            adView = null
        }
    }

    override fun createAdView(
        act: AbsMainActivity,
        errorDistance: Int
    ): Observable<AppLovinAdView> {

        val adView = AppLovinAdView(AppLovinAdSize.BANNER, bannerId, act)
        // Height depends only on device type: 90 dp on tablets, otherwise 50 dp. It is converted
        // to pixels once and reported on every received ad.
        val adHeightDp = if (AppLovinSdkUtils.isTablet(act)) 90 else 50

        val adHeightPx = AppLovinSdkUtils.dpToPx(act, adHeightDp)

        adView.setAdLoadListener(object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) = onAdLoaded(adHeightPx)
            override fun failedToReceiveAd(errorCode: Int) {
                onFailedToLoad(errorCode)
            }
        })

        return Observable.just(adView)
    }

    override fun loadAd() {
        adView?.loadNextAd()
    }

    override fun pause() {
        // pause and resume throw once release has cleared adView, so they must not run after
        // release.
        adView!!.pause()
    }

    override fun resume() {
        adView!!.resume()
    }

    override fun isAdaptive() = false

}
