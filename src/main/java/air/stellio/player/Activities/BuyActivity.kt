/*
 * Runs the premium purchase screen: it records where the screen was opened from, fills two
 * screenshot carousels and a header image, and offers purchase through Play billing, a website and
 * an activation code dialog. onCreate registers with EventBus and creates a
 * GooglePlayPurchaseChecker whose licenseEffect is observed by PlayerActivatedObserver. When that
 * observer fires with a full-access license, it stores the license in App and posts a
 * license_resolved message, and onMessageReceiver then finishes the activity. Deep links reach
 * handlePurchaseIntent from both onCreate and onNewIntent. analyticSource is set in onCreate, and
 * every method that reads it depends on that having happened.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Apis.models.LocalizedScreenshots
import air.stellio.player.Apis.models.priceByLanguage
import air.stellio.player.Dialogs.ActivationCodeDialog
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Helpers.Analytics.AnalyticEvents
import air.stellio.player.Helpers.Analytics.AnalyticManager
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.CommonReceiver
import air.stellio.player.remoteConfig
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.menu.toggleLicenseDebugOnLongClick

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Observer

import com.facebook.imagepipeline.common.ResizeOptions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BuyActivity : AbsBuyActivity() {
    /**
     * Set once in onCreate and read by the activation dialogs and the analytics events; being
     * lateinit, reading it before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var analyticSource: String

    override fun showActivationDialog() {
        val activationCodeDialog =
                ActivationCodeDialog.newInstance(analyticSource)

        activationCodeDialog.show(supportFragmentManager,
                ActivationCodeDialog::class.java.simpleName)
    }

    override fun getProductId(): String = "stellio_premium"

    override fun isInAppPurchaseDonateEnabled(): Boolean {
        // Read from remote config on every call; nothing is cached here.
        return remoteConfig.getBoolean("in_app_purchase_donate")
    }

    /**
     * Both flags are ignored, so any reported change runs the purchased action.
     */
    override fun onPremiumStateChanged(premiumUnlocked: Boolean, hadPremiumBefore: Boolean) {
        onPremiumPurchasedAction()
    }

    override fun openSiteForPurchase(allInclusive: Boolean) {
        onClickStellioruForPurchase(this, analyticSource, "player.example/buy", allInclusive)
    }

    // Opens the activation code dialog for stellio://player/buy_in_app/<id> links
    fun handlePurchaseIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW) {
            // A missing data Uri fails both comparisons, because null is never equal to a string,
            // so such intents return here.
            if (intent.data?.scheme != "stellio" || intent.data?.host != "player") {
                return
            }
            val pathSegments = intent.data?.pathSegments
            // Segment 1 is the purchase id and segment 0 must name the action; for the path
            // /buy_in_app/abc the segments are [buy_in_app, abc], so purchaseId is "abc". A path
            // with fewer than two segments returns.
            val purchaseId = pathSegments?.getOrNull(1) ?: return
            if (pathSegments?.getOrNull(0) != "buy_in_app" || purchaseId.isNullOrEmpty()) {
                return
            }

            val activationCodeDialog =
                    ActivationCodeDialog.newInstance(analyticSource, purchaseId)

            activationCodeDialog.show(supportFragmentManager,
                    ActivationCodeDialog::class.java.simpleName)

            // Replaces the stored intent with an empty one, so later reads of this.intent no
            // longer see the deep link.
            this.intent = Intent()
        }
    }

    /**
     * Gives the height that keeps the image's aspect ratio at the given width; multiplying by 1.0
     * first forces floating division. Example: a 1000x800 image in a 500 px view gives 800.0 /
     * 1000 * 500 = 400.0, where integer division would give 0.
     */
    private fun calculateAspectHeight(viewWidth: Int, imageHeight: Int, imageWidth: Int) =
        imageHeight * 1.0 / imageWidth * viewWidth

    override fun updateBehindImage() {
        val backgroundImage = BitmapFactory
                .decodeResource(resources, R.drawable.buy_activity_girl)

        // While imageHeight is still below 1, a ratio is computed from the mainImage view's
        // current width and handed to setImageHeightRatio before imageHeight is used as a divisor
        // below.
        if (imageHeight < 1) {
            val viewWidth = findViewById<View>(R.id.mainImage).width
            setImageHeightRatio(calculateAspectHeight(viewWidth, backgroundImage.height, backgroundImage.width))
        }

        val mainImageHeight = resources.getDimension(R.dimen.buy_activity_behind_image_height)
        val mainImageWidth = backgroundImage.width

        // Scales the bitmap height by the dimension height over imageHeight. Example: a 1600 px
        // bitmap, a 300 px dimension and an imageHeight of 800 keep 600 rows, which createBitmap
        // then crops from the top-left corner across the full width.
        val backImageHeight = (backgroundImage.height * mainImageHeight / imageHeight).toInt()

        val backImage = Bitmap.createBitmap(backgroundImage,
                0, 0, mainImageWidth, backImageHeight)

        behindImage().setImageBitmap(backImage)
    }

    override fun onBackPressed() {
        // When this is the only activity in its task, for example after a deep link, back opens
        // MainActivity instead of leaving the app.
        if (isTaskRoot) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The controller may be null, so the uses further down go through safe calls.
        val helper = SystemBarController
                .createFor(this, R.array.navbar_store_color)
        super.onCreate(savedInstanceState)

        // View intents are tagged with the fixed actionView source, and any other launch reads the
        // "source" extra.
        val source =
                if (intent.action == Intent.ACTION_VIEW) {
                    AnalyticManager.actionView
                } else {
                    intent.getStringExtra("source")
                }

        if (source.isNullOrEmpty()) {

        }
        analyticSource = source!!
        // Logs that the screen was shown, with its source and without a user id.
        App.analyticManager.sendEvent(AnalyticEvents.EventType.event(), withUserId = false) {
            putString("dialogShowSource", analyticSource)
        }

        setContentView(R.layout.activity_buy)

        // Padding is reserved only on API level 19.
        SystemBarController.applyStatusBarPadding(this, helper,
                reserve = Build.VERSION.SDK_INT == 19)

        helper?.addView(findViewById<View>(R.id.mainLayout))
        setupTitles()

        setupButtons()

        // The color is opaque gray; toInt is needed because the literal exceeds Int.MAX_VALUE and
        // is typed as Long.
        findViewById<ImageView>(R.id.ap_icon2).setColorFilter(0xFF969696.toInt())

        val imageHeight = resources.getDimensionPixelSize(R.dimen.buy_activity_recycler_view_item_height)
        // The first format gives jpg previews and the last gives full png images.
        val screenshots = LocalizedScreenshots(jpgImageUrlFormat, listOf("en", "ru"), 7, fullImageUrlFormat)
        val bottomPadding = resources.getDimensionPixelSize(R.dimen.buy_activity_bottom_padding)
        val startPadding = resources.getDimensionPixelSize(R.dimen.buy_activity_recyclerview_left_margin) + bottomPadding
        // Thumbnail width follows from the height: a 400 px height gives 326.8, which truncates to
        // 326.
        val imageWidth = (imageHeight * 0.817f).toInt()
        setupScreenshots(screenshots, R.layout.item_activity_buy_screenshot, startPadding,
                ResizeOptions.forDimensions(imageWidth, imageHeight)!!)

        // This carousel uses the same format for previews and full images, and passes true and
        // R.id.recyclerJBlack so that it fills a separate RecyclerView with the same sizes and
        // paddings.
        val jBlackScreenshots = LocalizedScreenshots(jBlackImageUrlFormat, listOf("en", "ru"), 7, jBlackImageUrlFormat)
        val jBlackBottomPadding = resources.getDimensionPixelSize(R.dimen.buy_activity_bottom_padding)
        val jBlackStartPadding = resources.getDimensionPixelSize(R.dimen.buy_activity_recyclerview_left_margin) + jBlackBottomPadding
        setupScreenshots(jBlackScreenshots, R.layout.item_activity_buy_screenshot, jBlackStartPadding,
                ResizeOptions.forDimensions(imageWidth, imageHeight)!!, true, R.id.recyclerJBlack)

        // Registration lets onMessageReceiver get the license_resolved post; onDestroy undoes it.
        EventBus.getDefault().register(this)
        checker = GooglePlayPurchaseChecker.createChecker(this, BillingListener(), true)
        // The observer is bound to this activity's lifecycle, so it only gets updates while the
        // activity is active.
        checker!!.licenseEffect.observe(this, PlayerActivatedObserver)
        setPriceExtractor {
            // Picks the site price for the current language; the result is null when the input or
            // its prices are missing.
            it?.pricesFromSite?.priceByLanguage()
        }
        // Portrait only: it decodes the same drawable into the image view and derives the height
        // ratio from that view's width.
        if (!ResourcesHelper.isLandscape) {
            setupImage({ imageView ->
                val image = BitmapFactory.decodeResource(imageView.resources,
                        R.drawable.buy_activity_girl)
                imageView.setImageBitmap(image)
                setImageHeightRatio(
                        calculateAspectHeight(imageView.width,
                                image.height,
                                image.width))
            })
        }

        versionView.toggleLicenseDebugOnLongClick()
        licenseView.toggleLicenseDebugOnLongClick()
        // Handles a deep link that launched the activity; links that arrive while it is alive come
        // through onNewIntent.
        handlePurchaseIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onMessageReceiver(event: MessageBundleBuilder) {
        // The message is posted by PlayerActivatedObserver once a full-access license is stored.
        if (event.message == "air.stellio.player.action.license_resolved") {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePurchaseIntent(intent)
    }

    override fun onClickGooglePlayPurchase(inAppId: String) {
        super.onClickGooglePlayPurchase(inAppId)
        App.analyticManager.sendEvent(AnalyticEvents.EventType.googlePlayPurchaseEvent(), withUserId = false) {
            putString("dialogShowSource", analyticSource)
        }
    }

    companion object {
        private val fullImageUrlFormat = "https://player.example/img/themes/redline/%s/m/full/%s.png"
        private val jpgImageUrlFormat = "https://player.example/img/themes/redline/%s/%s.jpg"
        private val jBlackImageUrlFormat = "https://player.example/img/themes/jfrost-black/%s/%s.jpg"

        /**
         * Shared through the companion so that any activity can open the site. A referrer is added
         * to the URL, and the analytics event is sent only after startActivity succeeds. When no
         * app can handle the view intent, a toast is shown instead and no event is sent.
         */
        fun onClickStellioruForPurchase(activity: Activity, analyticSource: String?, siteUrl: String, allInclusive: Boolean) {
            try {
                activity.startActivity(IntentUtils.buildViewIntent(CommonReceiver.buildUrlWithReferrer(siteUrl)))
                App.analyticManager.sendEvent(AnalyticEvents.EventType.sitePurchaseEvent(), withUserId = false) {
                    putString("dialogShowSource", analyticSource)
                    putBoolean("all_inclusive", allInclusive)
                }
            } catch (activityNotFoundException: ActivityNotFoundException) {
                ToastManager.showShort(R.string.fnct_not_available)
            }
        }
    }

    /**
     * A stateless singleton: it reads the checker's static playerLicense, raises
     * IllegalStateException unless the license gives full access, and otherwise stores it in App
     * and broadcasts license_resolved.
     */
    private object PlayerActivatedObserver : Observer<Unit> {

        override fun onChanged(t: Unit?) {
            AppLogger.logError("#Billing BuyActivity playerWasActivated")
            val license = GooglePlayPurchaseChecker.playerLicense
            if (!license.isFullAccess()) {
                throw IllegalStateException()
            }
            App.instance.resolvedLicense = license
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.license_resolved"))
        }
    }
}
