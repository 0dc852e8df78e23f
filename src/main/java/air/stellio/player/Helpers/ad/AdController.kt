package air.stellio.player.Helpers.ad

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import io.reactivex.disposables.CompositeDisposable

/**
 * The banner of the main screen for users without premium. A house banner is shown at once; when
 * the network returns an ad it takes the house banner's place. The banner goes into the
 * activity's list container (AbsMainActivity.addBannerToList), below the action bar.
 */
class AdController(private val activity: AbsMainActivity) {

    private val disposables = CompositeDisposable()
    private var bannerController: BaseAdController? = null
    private var bannerView: View? = null
    private var defaultView: View? = null
    private var heightPx: Int = AdSize.BANNER.getHeightInPixels(activity)
    private var visibleCheck: Int = View.VISIBLE
    private var shownCount = 0

    fun getBannerView(): View? = bannerView ?: defaultView

    fun isBannerShown(): Boolean = getBannerView()?.visibility == View.VISIBLE

    fun isBannerLoaded(): Boolean = bannerController?.isLoaded() == true

    fun getBannerHeight(): Int = heightPx

    /**
     * Stores the visibility the banner must have (View.VISIBLE, INVISIBLE or GONE) and applies it.
     */
    fun setBannerVisibleCheck(visibility: Int) {
        visibleCheck = visibility
        getBannerView()?.visibility = visibility
    }

    /** Counts an action that may show an ad; every tenth one reloads the banner. */
    fun incrementAndShow() {
        shownCount++
        if (shownCount % 10 == 0) {
            bannerController?.loadAd()
        }
    }

    fun load() {
        val controller = AdMobBannerController(activity, ResourcesHelper.getString(R.string.admob_banner_id),
                onFailedToLoad = { },
                onAdLoaded = { height -> onNetworkBannerLoaded(height) })
        bannerController = controller
        defaultView = controller.createDefaultAdView()
        addToContent(defaultView!!)
        disposables.add(controller.initAdView(0).subscribe({ }, { it.printStackTrace() }))
        controller.loadAd()
    }

    private fun onNetworkBannerLoaded(height: Int) {
        val controller = bannerController ?: return
        val view = controller.bannerView ?: return
        if (view.parent == null) {
            defaultView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            defaultView = null
            heightPx = height
            bannerView = view
            addToContent(view)
        }
    }

    private fun addToContent(view: View) {
        view.visibility = visibleCheck
        activity.addBannerToList(view, heightPx)
    }

    fun pause() {
        bannerController?.pause()
    }

    fun resume() {
        bannerController?.resume()
    }

    fun destroy() {
        disposables.dispose()
        getBannerView()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bannerView = null
        defaultView = null
        bannerController?.release()
        bannerController = null
    }

    /**
     * A banner inside a dialog's container. onCreated gets the slot's controller at once (the
     * dialog shows its house banner); when a network ad arrives, onRemoved lets the dialog take
     * the house banner away and the ad is put in the container.
     */
    inner class DialogAdBanner(
            private val container: ViewGroup,
            onCreated: (View?, BaseAdController) -> Unit,
            private val onRemoved: () -> Unit,
            bannerId: String
    ) {
        private val controller: BaseAdController = AdMobBannerController(activity, bannerId,
                onFailedToLoad = { },
                onAdLoaded = { height -> showNetworkAd(height) })

        init {
            onCreated(null, controller)
            disposables.add(controller.initAdView(2).subscribe({ }, { it.printStackTrace() }))
            controller.loadAd()
        }

        private fun showNetworkAd(height: Int) {
            val view = controller.bannerView ?: return
            if (view.parent == null) {
                onRemoved()
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, height)
                container.visibility = View.VISIBLE
            }
        }

        fun show() {
            container.visibility = View.VISIBLE
        }

        fun release() {
            controller.bannerView?.let { container.removeView(it) }
            onRemoved()
            controller.release()
        }
    }

    companion object {
        fun createAdRequest(): AdRequest = AdRequest.Builder().build()
    }
}
