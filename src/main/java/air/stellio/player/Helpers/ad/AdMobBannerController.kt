/*
 * Wraps a Google Mobile Ads AdView so it can serve as a banner in the shared BannerController
 * flow. createAdView builds the view for a slot index and sets its size. It also attaches a
 * listener that sets the loaded flag and reports the ad's pixel height on success, or passes the
 * error code on failure. loadAd clears the flag before sending a request, so isLoaded turns true
 * only after that request completes. release detaches the listener, destroys the view and drops
 * the reference.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Utils.ResourcesHelper
import android.annotation.SuppressLint
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import io.reactivex.Observable

class AdMobBannerController(
    act: AbsMainActivity,
    bannerId: String,
    onFailedToLoad: (Any?) -> Unit,
    onAdLoaded: (Int) -> Unit
) : BannerController<AdView>(act, bannerId, onFailedToLoad, onAdLoaded) {

    override fun release() {
        // super.release runs first, so the base class saves its default-banner index even when no
        // ad view exists.
        super.release()
        adView?.run {
            setAdListener(null)
            destroy()
            adView = null
        }
    }

    private var loaded = false

    override fun isLoaded() = adView != null && loaded

    @SuppressLint("CheckResult")
    override fun loadAd() {
        // Reset before the request so isLoaded stays false until onAdLoaded fires again.
        loaded = false
        // Errors from building or sending the request are reported and swallowed, and loaded then
        // stays false.
        try {
            adView?.loadAd(AdController.createAdRequest())
        } catch (e: Throwable) {
            e.reportOrPrint()
        }
    }

    override fun pause() {
        adView?.pause()
    }

    override fun resume() {
        adView?.resume()
    }

    override fun createAdView(act: AbsMainActivity, index: Int): Observable<AdView> {
        val adView = AdView(act).apply {
            adUnitId = bannerId
            // Slot 0 uses SMART_BANNER in landscape or on large screens. Otherwise it is full
            // width with a height from getDefaultAdSize. Slot 1 is MEDIUM_RECTANGLE, slot 2 is BANNER, and
            // any other slot is SMART_BANNER.
            val size = when (index) {
                0 -> {
                    if (ResourcesHelper.isLandscape || ResourcesHelper.isLarge) {
                        AdSize.SMART_BANNER
                    } else {
                        // For example, a 780dp portrait screen gets FULL_BANNER from
                        // getDefaultAdSize, so this slot is full width with FULL_BANNER's height.
                        AdSize(AdSize.FULL_WIDTH, act.getDefaultAdSize().height)
                    }
                }
                1 -> AdSize.MEDIUM_RECTANGLE
                2 -> AdSize.BANNER
                else -> AdSize.SMART_BANNER
            }
            setAdSize(size)
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    onFailedToLoad(errorCode)
                }

                override fun onAdLoaded() {
                    loaded = true
                    // The reported height is computed from the chosen AdSize for this activity,
                    // not measured from the laid-out view.
                    onAdLoaded(size.getHeightInPixels(act))
                }
            }
        }
        // The view is built synchronously, so the Observable just emits it once.
        return Observable.just(adView)
    }
}
