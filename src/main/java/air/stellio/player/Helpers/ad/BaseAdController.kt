package air.stellio.player.Helpers.ad

import android.view.View
import io.reactivex.Observable

/**
 * One banner slot of an ad network. initAdView builds the network view, loadAd requests an ad
 * for it, and createDefaultAdView gives a house banner to show until (or instead of) a network ad.
 */
abstract class BaseAdController {

    /** The view last handed to setView: the network ad, possibly wrapped with a close icon. */
    var bannerView: View? = null
        private set

    protected fun setView(view: View) {
        bannerView = view
    }

    abstract fun createDefaultAdView(): View

    abstract fun initAdView(index: Int): Observable<View>

    open fun isLoaded(): Boolean = bannerView != null

    /** Adaptive banners span the full width; fixed ones keep their own size. */
    open fun isAdaptive(): Boolean = true

    abstract fun loadAd()

    abstract fun pause()

    abstract fun resume()

    /** Frees the network view; the controller is not used after this. */
    abstract fun release()
}
