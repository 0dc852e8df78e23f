/*
 * Shows a banner at the top of a dialog once the user has reached a remotely configured session
 * number. The first call asks MainActivity to create a DialogAdBanner bound to the dialog's
 * container. Its onCreated callback adds the controller's default promo view, and onRemoved takes
 * that view out unless the activity's ad controller reports a loaded banner. Later calls reuse the
 * stored banner and just show it. A lifecycle observer releases the banner and disposes
 * subscriptions when the dialog is destroyed.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.App
import air.stellio.player.Dialogs.BaseDialog
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.CornerRadiusViewOutlineProvider
import air.stellio.player.Helpers.applyCornerRadiusOutlineProvider
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.remoteConfig
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.ResourcesHelper
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.ads.AdSize
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class BannerDialogHelper(
    val dialog: BaseDialog
) {

    /**
     * Reassigned on each show. The callbacks read this field, not a captured value, so they act on
     * the latest container.
     */
    var adContainer: ViewGroup? = null
        private set

    var adView: View? = null

    private var topBanner: AdController.DialogAdBanner? = null
    private val disposables = CompositeDisposable()

    init {
        dialog.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // The observer removes itself, so cleanup runs once per dialog.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dialog.lifecycle.removeObserver(this)
                    topBanner?.release()
                    if (!disposables.isDisposed) {
                        disposables.dispose()
                    }
                }
            }
        })
    }

    private fun applyCornerRadius(view: View) {
        // Outline providers need API 21, so on older devices the container keeps square corners;
        // only the bottom corners are rounded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val context = dialog.context ?: return
            view.applyCornerRadiusOutlineProvider(
                CornerRadiusViewOutlineProvider.RoundedArea.BOTTOM,
                ResourcesHelper.getDimensionPixelSizeFromAttr(
                    R.attr.dialog_banner_corner_radius,
                    context
                )
            )
        }
    }

    fun showTopBannerAdIfNeed(view: View) {
        // Example: with the config at 3 and session_num at 2 nothing is shown, and from session 3
        // on the banner appears. A missing session_num counts as 0.
        val sessionNeed = remoteConfig.getLong("show_dialog_ads_on_session").toInt()
        val currentSession = App.pref.getInt("session_num", 0)
        if (sessionNeed > currentSession) {
            return
        }
        val adContainer = view.findViewById<ViewGroup>(R.id.dialogAdContainer) ?: return
        applyCornerRadius(adContainer)
        this.adContainer = adContainer
        val topBanner = this.topBanner
        // A banner created by an earlier call is shown again rather than created twice.
        if (topBanner != null) {
            topBanner.show()
            return
        }
        // Only a MainActivity host can create the banner; any other host gets none.
        val activity = dialog.activity as? MainActivity ?: return
        val topBannerObservable = activity.createAdBanner {
            it.DialogAdBanner(
                container = this.adContainer!!,
                onCreated = { _, adController ->
                    AppLogger.logDebug("ads: createDefaultAdView in dialog $adView, ")
                    adView = adController.createDefaultAdView()
                    adView?.let {
                        this@BannerDialogHelper.adContainer?.addView(
                            it,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            AdSize.BANNER.getHeightInPixels(activity)
                        )
                        this@BannerDialogHelper.adContainer?.visibility = View.VISIBLE
                    }
                },
                onRemoved = {
                    if (adView != null) {
                        val bannerController = activity.adController
                        // The default view is kept while the activity's controller reports a
                        // loaded banner, and removed otherwise.
                        if (bannerController == null || !bannerController.isBannerLoaded()) {
                            this@BannerDialogHelper.adContainer?.removeView(adView)
                            adView = null
                        }
                    }
                },
                bannerId = ResourcesHelper.getString(R.string.admob_dialog_id)
            )
        }
        // bindUntilEvent ends the stream when the dialog is destroyed, so a banner arriving later
        // is never stored.
        val subscription = topBannerObservable
            .bindUntilEvent(dialog, Lifecycle.Event.ON_DESTROY)
            .subscribe(Consumer {
                this.topBanner = it
            }, ErrorLogger)
        disposables.add(subscription)
    }

    /**
     * Errors are only printed, and topBanner stays null, so the next call tries to create the
     * banner again.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printDebug()
        }
    }
}
