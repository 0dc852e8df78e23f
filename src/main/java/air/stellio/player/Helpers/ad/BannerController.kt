/*
 * Base for banner implementations: subclasses supply createAdView for a slot index, and initAdView
 * stores the emitted view in adView, optionally wraps it with a close icon, and passes the result
 * to setView. createDefaultAdView supplies built-in promo layouts in rotation (purchase, store
 * and, when the widgets app is absent, widgets). Each one gets a click that opens the matching
 * screen or package and sends a shown event. The rotation position is read from preferences at
 * construction and written back by release, so the cycle continues across sessions.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.BuyActivity
import air.stellio.player.Activities.StoreActivity
import air.stellio.player.App
import air.stellio.player.Helpers.Analytics.AnalyticEvents
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.remoteConfig
import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import io.marketing.dialogs.isAppInstalled
import io.reactivex.Observable

abstract class BannerController<AdView>(
    val act: AbsMainActivity,
    val bannerId: String,
    val onFailedToLoad: (Any?) -> Unit,
    val onAdLoaded: (Int) -> Unit
) : BaseAdController() {

    /**
     * Set by initAdView when the subclass's view is emitted; AdMobBannerController clears it in
     * release.
     */
    var adView: AdView? = null

    /**
     * The saved index can exceed the list size, for example when the widgets app has since been
     * installed; createDefaultAdView wraps it to 0.
     */
    private var currentIndex: Int =
        App.pref.getInt("default_banner_last_index", 0)

    /**
     * Computed once per controller, so installing or removing the widgets app only takes effect in
     * a new controller.
     */
    private val bannerIds: List<Int> = createDefaultBannerLayouts()

    /**
     * The persisted index points into this list. With the widgets app installed there are two
     * entries, so a saved index of 2 wraps to 0.
     */
    fun createDefaultBannerLayouts(): List<Int> {
        return mutableListOf<Int>().apply {
            add(R.layout.banner_buy)
            add(R.layout.banner_store)
            if (!App.instance.isAppInstalled(WIDGETS_PACKAGE_NAME)) {
                add(R.layout.banner_widgets)
            }
        }
    }

    override fun createDefaultAdView(): View {
        // Default banners are shown in turn, starting over after the last one
        if (currentIndex >= bannerIds.size) {
            currentIndex = 0
        }
        // Post-increment, so the logged index is already the next one. With three layouts and
        // currentIndex 2, banner_widgets is shown and currentIndex becomes 3, which wraps to 0 on
        // the next call.
        val bannerId = bannerIds[currentIndex++]
        AppLogger.logDebug("ads: default ad view, current index = $currentIndex, size = $bannerIds")
        return (LayoutInflater.from(act).inflate(bannerId, null, false) as RelativeLayout)
            .apply {
                var activityClazz: Class<out Activity>? = null
                var pkgName: String? = null
                // The branch is chosen by the root id of the inflated layout, and any id other
                // than store or widgets is treated as the purchase banner. The widgets branch sets
                // a package name instead of an activity class, and that name doubles as the
                // analytics label.
                val analyticName = when (id) {
                    R.id.bannerStore -> {
                        activityClazz = StoreActivity::class.java
                        activityClazz.name
                    }
                    R.id.bannerWidgets -> {
                        pkgName = WIDGETS_PACKAGE_NAME
                        pkgName
                    }
                    else -> {
                        activityClazz = BuyActivity::class.java
                        activityClazz.name
                    }
                }
                App.analyticManager.sendEvent(AnalyticEvents.EventType.BANNER_SHOWN.eventName, false) {
                    putString("banner_name", analyticName)
                }
                // In each branch exactly one of activityClazz and pkgName is set and the other
                // stays null.
                val clickHandler = {
                    act.menuFragment.openActivity(
                        analyticName,
                        "list",
                        activityClazz,
                        pkgName
                    )
                }
                setOnClickListener { clickHandler() }
                // The same remote flag decides whether initAdView wraps network ads with a close
                // icon.
                if (remoteConfig.getBoolean("ads_banner_show_close")) {
                    addView(
                        act.createCloseImage(),
                        RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        })
                }
            }
    }

    override fun release() {
        // Only the rotation index is saved; subclass overrides must call super to keep this.
        App.pref.edit().putInt("default_banner_last_index", currentIndex).apply()
    }

    @SuppressLint("CheckResult")
    override fun initAdView(index: Int): Observable<View> {
        AppLogger.logDebug("ads:  initAdView call $index")
        val adObservable = createAdView(act, index)
        // With the flag set, the ad fills a FrameLayout and the close icon is added after it at
        // the right, so it draws on top. setView gets the wrapper, while adView keeps the raw ad
        // view.
        return if (remoteConfig.getBoolean("ads_banner_show_close")) {
            adObservable
                .map {
                    val frameLayout = FrameLayout(act)
                    frameLayout.addView(
                        it as View,
                        0,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                    val rightGravityLayoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.RIGHT
                    }
                    frameLayout.addView(act.createCloseImage(), rightGravityLayoutParams)
                    adView = it
                    setView(frameLayout)
                    frameLayout
                }
        } else {
            // The casts to View rely on the type parameter being a View subclass.
            adObservable.map {
                adView = it
                setView(it as View)
                it as View
            }
        }
    }

    protected abstract fun createAdView(act: AbsMainActivity, index: Int): Observable<AdView>

    private companion object {
        private const val WIDGETS_PACKAGE_NAME = "com.widgets.music"
    }
}
