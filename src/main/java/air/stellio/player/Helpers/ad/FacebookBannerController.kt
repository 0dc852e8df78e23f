/*
 * Adapts the Facebook Audience Network AdView to the shared banner controller. createAdView picks
 * a size from errorDistance, builds the view and keeps a load config that carries the listener;
 * loadAd later passes that stored config. Errors forward the SDK message, and a loaded ad forwards
 * the banner height in pixels. release detaches the listener and destroys the view.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.AbsMainActivity
import air.stellio.player.Utils.ResourcesHelper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import io.reactivex.Observable

class FacebookBannerController(
    act: AbsMainActivity,
    bannerId: String,
    onFailedToLoad: ((Any?) -> Unit),
    onAdLoaded: ((Int) -> Unit)
) : BannerController<AdView>(act, bannerId, onFailedToLoad, onAdLoaded) {

    /**
     * Set by createAdView and reused by every loadAd call, so it stays null until a view has been
     * created.
     */
    private var loadAdConfig: AdView.AdViewLoadConfig? = null

    override fun release() {
        super.release()

        adView?.apply {
            setAdListener(null)
            destroy()
            adView = null
        }
    }

    override fun loadAd() {
        adView?.loadAd(loadAdConfig)
    }

    override fun createAdView(
        act: AbsMainActivity,
        errorDistance: Int
    ): Observable<AdView> {
        // Size by errorDistance: 0 and 2 give a 50 dp banner, 1 gives a 250 dp rectangle, and 3
        // gives 90 dp when the screen is at least 850 dp tall, else 50. Any other value throws.
        val adSize = when (errorDistance) {
            0 -> AdSize.BANNER_HEIGHT_50
            1 -> AdSize.RECTANGLE_HEIGHT_250
            2 -> AdSize.BANNER_HEIGHT_50
            3 -> {
                val scrHeight = act.resources.configuration.screenHeightDp
                if (scrHeight >= 850) AdSize.BANNER_HEIGHT_90
                else AdSize.BANNER_HEIGHT_50
            }
            else -> throw IllegalStateException()
        }

        return Observable.just(AdView(act, bannerId, adSize).apply {
            loadAdConfig = buildLoadAdConfig()
                .withAdListener(object : AdListener {
                    override fun onError(ad: Ad?, adError: AdError?) {
                        onFailedToLoad(adError?.errorMessage)
                    }

                    override fun onAdLoaded(ad: Ad) {
                        onAdLoaded(ResourcesHelper.dpToPx(adSize.height))
                    }

                    override fun onAdClicked(ad: Ad?) = Unit
                    override fun onLoggingImpression(ad: Ad?) = Unit
                })
                .build()
        })
    }

    override fun isAdaptive() = false

    override fun pause() {
        // no op
    }

    override fun resume() {
        // no op
    }

}
