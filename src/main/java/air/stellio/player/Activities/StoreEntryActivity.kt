/*
 * Shows one store item taken from the launching intent's "icon" extra: localized titles and
 * descriptions, screenshots, a Fresco-loaded promo header and one action button whose label and
 * click handler change with the item's state. onCreate fills the views, and for "paid" items it
 * wires a purchase checker whose LiveData streams either unlock the item (onThemeAvailable) or put
 * it back into a priced state (updatePurchaseState). invalidateButton picks the starting state,
 * and onThemeAvailable and onItemInstalledAndAvailable then step the button through download,
 * update, apply and applied. finishWithResult reports the item to the caller as RESULT_OK and
 * unlocks it in place. An EventBus subscription and a broadcast receiver are registered in
 * onCreate and released in onDestroy, so theme-applied messages, plugin-change messages and
 * license results can reach the screen.
 */
package air.stellio.player.Activities

import air.stellio.player.AbsMainActivity
import air.stellio.player.Apis.models.Price
import air.stellio.player.Apis.models.StoreConfig
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Apis.models.priceByLanguage
import air.stellio.player.Apis.models.getPriceAndAddSaleIfNeed
import air.stellio.player.Apis.models.localize
import air.stellio.player.App
import air.stellio.player.BuildConfig
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.x.bitmap
import air.stellio.player.Dialogs.ActivationCodeDialog
import air.stellio.player.Dialogs.ActivationThemeDialog
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.MultipleBroadcastReceiver
import air.stellio.player.Helpers.ActionNames
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.R
import air.stellio.player.Services.CommonReceiver
import air.stellio.player.Utils.AppPackageUtils
import air.stellio.player.Utils.BlurUtils
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.io
import air.stellio.player.Utils.startActivitySafe
import air.stellio.player.remoteConfig
import air.stellio.player.resolveThemeName
import air.stellio.player.isSignatureValid
import air.stellio.player.menu.toggleVkPlugin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.solovyev.android.checkout.Sku

/**
 * Overrides AbsBuyActivity hooks (prepareHeader, showActivationDialog, getProductId,
 * finishWithResult, updateBehindImage) so that they are driven by a single StoreEntryData item.
 */
class StoreEntryActivity : AbsBuyActivity() {

    /**
     * Set to true when a revoked SKU matches this item or finishWithResult runs, and set to false
     * by newPurchases and updatePurchaseState; when a theme is applied it decides whether inAppId
     * is saved as the current theme SKU or cleared.
     */
    private var themeActivated: Boolean = false
    /**
     * Assigned from the intent in onCreate; any method that runs before that throws, because the
     * property is lateinit.
     */
    lateinit var item: StoreEntryData

    lateinit var toolbarTitle: View
    lateinit var statusBarShadow: View
    lateinit var mainImageDarkLayer: View
    lateinit var behindImageDarkLayer: View

    /**
     * Kept so onDestroy can close the pending fetch.
     */
    private var imageDataSource: DataSource<CloseableReference<CloseableImage>>? = null
    /**
     * The decoded header image; updateBehindImage crops from it, and onDestroy closes it.
     */
    private var imageReference: CloseableReference<CloseableImage>? = null

    private val apkUrlsHolder = ApkUrlsHolder()

    /**
     * Stays 0 until the end of onCreate, where it is set to toolbarHeight; onScrollChanged uses it
     * as the scroll distance for full header collapse.
     */
    private var maxScrollOffset: Float = 0f

    /**
     * Status bar height plus the store toolbar dimension; it is lazy because resources are only
     * usable once the activity is attached.
     */
    private val toolbarHeight: Int by lazy {
        AbsMainActivity.getStatusBarHeight(resources) + resources.getDimensionPixelSize(R.dimen.store_toolbar_height)
    }

    /**
     * Created only when the signature check in invalidateButton passes and set back to null when
     * it fails; the broadcast handler calls it with ?. so results are dropped while it is null.
     */
    var intentHandler: ThemeLicenseChecker? = null
        private set
    private lateinit var globalReceiver: MultipleBroadcastReceiver

    /**
     * Cached by updatePurchaseState whenever it gets a non-null value, and used as that method's
     * default argument on later calls.
     */
    private var licenseInfo: StoreConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val navbarController = SystemBarController.createFor(this, R.array.navbar_store_color)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_entry)

        // Status bar padding is reserved only on API 19 in portrait.
        val padForQuirkColors = Build.VERSION.SDK_INT == 19 && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        SystemBarController.applyStatusBarPadding(this, navbarController, reserve = padForQuirkColors)

        navbarController?.addView(findViewById(R.id.mainLayout))

        val language = PrefFragment.getLanguage()

        item = intent.getParcelableExtra("icon")

        toolbarTitle = findViewById(R.id.toolbarTitle)

        findViewById<TextView>(R.id.toolbarTextTitle).text = item.name.localize(language)
        findViewById<TextView>(R.id.title).text = item.name.localize(language)

        mainImageDarkLayer = findViewById(R.id.mainImageDarkLayer)
        behindImageDarkLayer = findViewById(R.id.behindImageDarkLayer)
        statusBarShadow = findViewById(R.id.statusBarShadow)

        initViews()
        purchaseLayout().visibility = View.GONE
        activatedLayout().visibility = View.GONE
        registerGlobalReceiver()

        val screenshotPreviewHeight = resources.getDimensionPixelSize(R.dimen.store_distinct_screenshot_height)

        // Screenshot previews are decoded at a 0.5625 width-to-height ratio, e.g. a 400 px preview
        // height gives 225 px width.
        setupScreenshots(
                item.screenshots,
                R.layout.item_entry_store_screenshot,
                ResourcesHelper.dpToPx(22),
                ResizeOptions.forDimensions((screenshotPreviewHeight * 0.5625f).toInt(), screenshotPreviewHeight)!!,
                true
        )

        // Missing descriptions hide their views; the full description also hides its divider and
        // is rendered from HTML.
        if (item.shortDescription != null) {
            val shortDescription = item.shortDescription
            findViewById<TextView>(R.id.shortDescription).text = shortDescription?.localize(language)
        } else {
            findViewById<TextView>(R.id.shortDescription).visibility = View.GONE
        }

        if (item.fullDescription != null) {
            val fullDescription = item.fullDescription
            findViewById<TextView>(R.id.textDescription).text = Html.fromHtml(fullDescription?.localize(language))
        } else {
            findViewById<TextView>(R.id.textDescription).visibility = View.GONE
            findViewById<View>(R.id.dividerDescription).visibility = View.GONE
        }

        // Paid items get a purchase checker whose two LiveData streams are observed with this
        // activity as owner, so they stop when it is destroyed.
        if (item.type == "paid") {
            showPurchaseAwareness()

            checker = GooglePlayPurchaseChecker.createChecker(this, AbsBuyActivity.BillingListener())
            checker!!.revokedSkus.observe(this, Observer<List<String>> {
                // A revoked SKU equal to this item's inAppId marks it activated and moves the
                // button to download/apply.
                if (it?.contains(item.inAppId!!) == true) {
                    themeActivated = true
                    AppLogger.logDebug("#Billing StoreEntryActivity themeWasActivated")
                    onThemeAvailable()
                }
            })
            checker!!.newPurchases.observe(this, Observer<List<Pair<String, Sku.Price?>>> {
                // Cleared for every emission, before checking whether the list concerns this item
                // at all.
                themeActivated = false

                // Leaves the observer when no pair carries this item's inAppId.
                val deactivatedSkuWithPurchase = it?.find { pair -> pair.first == item.inAppId } ?: return@Observer
                AppLogger.logDebug("#Billing StoreEntryActivity themeWasDeactivated")
                // Only when the matching SKU is the one saved as the current theme is the store
                // dialog shown.
                if (deactivatedSkuWithPurchase.first == GooglePlayPurchaseChecker.currentThemeSku) {
                    checker!!.showStoreDialog(1)
                }
                val deactivatedPurchase = deactivatedSkuWithPurchase.second
                // A non-null Sku.Price is converted with item.googlePrices via
                // getPriceAndAddSaleIfNeed; a null one, or a null result, falls back to the item's
                // price for the current language.
                val price = deactivatedPurchase?.run {
                    val saleInApp = item.googlePrices
                    getPriceAndAddSaleIfNeed(saleInApp)
                } ?: item.prices.priceByLanguage()
                updatePurchaseState(price = price)
            })
        } else {
            // Among non-paid items, only one whose last package name equals this exact value gets
            // a checker; a purchase-details event then closes the screen through onBackPressed.
            if (item.packageNames.lastOrNull() == "io.stellio.player.skin.redline") {
                checker = GooglePlayPurchaseChecker.createChecker(this, AbsBuyActivity.BillingListener())
                checker!!.purchaseDetailsEvent.observe(this, Observer<Sku.Price?> {
                    AppLogger.logDebug("#Billing BuyActivity playerWasDeactivated")

                    onBackPressed()
                })
            }

            // Non-paid items have no activation code or FAQ, so the mail link takes their place
            // with a top margin.
            findViewById<TextView>(R.id.enterCode).visibility = View.GONE
            findViewById<TextView>(R.id.faq).visibility = View.GONE
            ViewUtils.setMargins(findViewById<View>(R.id.mailto), top = resources.getDimensionPixelSize(R.dimen.buy_activity_divider_line_top_margin))
        }

        invalidateButton()
        // Header height is 0.4893 of the window width, e.g. 1080 px gives about 528 px; setImageBg
        // and updateBehindImage both read it.
        imageHeight = ResourcesHelper.getWindowWidth(windowManager) * 0.4893
        // Without blur, or on low-performance devices, a toolbar spacer is added and the main dark
        // layer is sized to the header height.
        if (!ResourcesHelper.isBlurEnabled() || ResourcesHelper.isLowPerformance()) {
            addToolbarSpacer({}, toolbarHeight)

            ViewUtils.setViewHeight(mainImageDarkLayer, imageHeight.toInt())
        }

        // Posted to mainImage's queue, so the fetch starts after onCreate returns.
        mainImage().post(::setImageBg)
        // Turns off framework state saving for the scroll view and the dark layer.
        scrollView().isSaveEnabled = false
        behindImageDarkLayer.isSaveEnabled = false

        // An activation code passed in the intent opens the activation dialog right away with that
        // code filled in.
        val code = intent.getStringExtra("code")
        if (!code.isNullOrEmpty()) {
            val dialog = ActivationThemeDialog.newInstance(item, code)
            dialog.showDialog(supportFragmentManager, ActivationCodeDialog::class.java.simpleName)
        }

        maxScrollOffset = toolbarHeight.toFloat()
        // Paired with unregister in onDestroy; the handler is onMessageReceiver.
        EventBus.getDefault().register(this)

        App.analyticManager.sendEvent("theme_page_view", false) {
            putString("theme_name", resolveThemeName(item.packageNames.lastOrNull(), item.themeStyle))
        }
    }

    /**
     * Drops the toolbar background, shows the dark layer behind the image and pulls the main image
     * to the top; invalidateButton calls this for items that are neither free nor paid.
     */
    override fun prepareHeader() {
        super.prepareHeader()
        toolbarTitle.setBackgroundResource(0)
        behindImageDarkLayer.visibility = View.VISIBLE
        ViewUtils.setMargins(mainImage(), top = 0)
    }

    override fun showActivationDialog() {
        val dialog = ActivationThemeDialog.newInstance(item)
        dialog.showDialog(supportFragmentManager, ActivationThemeDialog::class.java.simpleName)
    }

    /**
     * Asserts non-null, so it only works for items that have an inAppId.
     */
    override fun getProductId(): String = item.inAppId!!

    override fun isInAppPurchaseDonateEnabled(): Boolean {
        return remoteConfig.getBoolean("in_app_purchase_donate_in_themes")
    }

    /**
     * After a purchase, the BuyActivity helper opens the store with a "theme <inAppId>" label;
     * otherwise the themes page opens with a referrer appended.
     */
    override fun openSiteForPurchase(wasPurchased: Boolean) {
        if (wasPurchased) {
            BuyActivity.onClickStellioruForPurchase(this, "theme ${item.inAppId}", "store.example/buy", true)
        } else {
            startActivitySafe(IntentUtils.buildViewIntent(CommonReceiver.buildUrlWithReferrer("store.example/themes")))
        }
    }

    /**
     * Fetches the promo URL for the current language, decoded at window width by header height,
     * and cross-fades it into mainImage.
     */
    fun setImageBg() {
        val imagePipeline = Fresco.getImagePipeline()

        val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.promo.formatForLang(PrefFragment.getLanguage())))

        imageRequestBuilder.setResizeOptions(ResizeOptions.forDimensions(ResourcesHelper.getWindowWidth(windowManager), imageHeight.toInt()))

        // Stored so onDestroy can close it if the activity dies mid-fetch.
        imageDataSource = imagePipeline.fetchDecodedImage(imageRequestBuilder.build(), null)

        val dataSource = imageDataSource!!

        dataSource.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                // Intermediate results are ignored; only a finished data source is used.
                if (dataSource.isFinished) {
                    val result = dataSource.result
                    // A result that arrives after destroy is closed at once, because it will never
                    // be stored or closed in onDestroy.
                    if (isDestroyedOrFinishing) {
                        result?.close()
                        return
                    }
                    result?.let { result ->
                        imageReference = result
                        // The subscriber runs on the thread pool executor, so view work is posted
                        // back to mainImage.
                        mainImage().post {
                            // Blurred with radius 16 only when blur is enabled and the device is
                            // not low performance.
                            val newImage = if (ResourcesHelper.isBlurEnabled() && !ResourcesHelper.isLowPerformance()) {
                                BlurUtils.blur(result.bitmap, 16)
                            } else {
                                result.bitmap
                            }
                            // Cross-fades over 300 ms from whatever drawable mainImage currently
                            // shows to the new bitmap.
                            val via = arrayOf<Drawable>(mainImage().drawable, BitmapDrawable(resources, newImage))
                            val transitionDrawable = TransitionDrawable(via)
                            transitionDrawable.isCrossFadeEnabled = true
                            mainImage().setImageDrawable(transitionDrawable)
                            transitionDrawable.startTransition(300)
                            if (isBehindImageVisible()) {
                                updateBehindImage()
                            }
                        }
                    }
                }
            }

            // Failures are ignored, so the header keeps its previous drawable.
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Crops the top of the header bitmap to the behind-image height scaled into bitmap pixels,
     * e.g. a 528 px tall bitmap, a 264 px dimension and imageHeight 528 give the top 264 rows.
     */
    override fun updateBehindImage() {
        imageReference?.let { ref ->
            val scaleKoef = resources.getDimension(R.dimen.buy_activity_behind_image_height)
            val origBitmap = ref.bitmap
            val width = origBitmap.width
            val height = (origBitmap.height * scaleKoef / imageHeight).toInt()
            val bgBitmap = Bitmap.createBitmap(origBitmap, 0, 0, width, height)
            behindImage().setImageBitmap(bgBitmap)
        }
    }

    override fun onBackPressed() {
        // Tells the checker this SKU is unlocked before leaving, but only for items that have an
        // inAppId.
        if (item.inAppId != null) {
            checker?.notifyUnlockedSku(item.inAppId!!)
        }
        super.onBackPressed()
    }

    /**
     * Free items, "for_paid_player" items and the AllInclusive license go straight to
     * onThemeAvailable; "paid" items show a price banner and start their license checks; any other
     * type gets the bare header with no action buttons.
     */
    fun invalidateButton() {
        if (item.type == "free" || item.type == "for_paid_player" || App.instance.resolvedLicense == ResolvedLicense.AllInclusive) {
            onThemeAvailable()
        } else if (item.type == "paid") {
            setBanner { item.prices.priceByLanguage() }

            // When the theme turns out to be purchased or loaded, the checker is destroyed and the
            // screen unlocks through finishWithResult(false).
            doAfterThemePurchasedOrLoaded(this, item, {
                checker?.destroy()
                checker = null
                finishWithResult(false)
            }, {})

            // A ThemeLicenseChecker is created once and reused, but only while the package from
            // getRuPackageName passes isSignatureValid against this fingerprint.
            if (isSignatureValid(item.getRuPackageName(), "EC8BF53C0FA457FA6C608804CF6439C75DD70336")) {
                if (intentHandler == null) {
                    intentHandler = ThemeLicenseChecker(item)
                }
                // A positive license result destroys the checker and unlocks the item, flagged as
                // fromGooglePlay.
                intentHandler?.setCallbacks({
                    checker?.destroy()
                    checker = null
                    finishWithResult(fromGooglePlay = true)
                }, {})
                intentHandler?.checkLicense()
            } else {
                intentHandler = null
            }
        } else {
            prepareHeader()
            purchaseButton().visibility = View.GONE
            deleteButton().visibility = View.GONE
            findViewById<View>(R.id.or).visibility = View.GONE
        }
    }

    fun onItemInstalledAndAvailable() {
        updateBehindImageOrNothing()
        // For themes, the button offers update, shows applied or offers apply, checked in that
        // order.
        if (item.categoryId == "themes") {
            // Offers an update instead of applying when a newer version of the theme exists
            fun updateState() {
                setButtonState(true, R.string.update)
                setDownloadState(::downloadState, ::onItemInstalledAndAvailable)
            }
            // updateState is also handed to isUpdateAvailable as a callback.
            if (apkUrlsHolder.isUpdateAvailable(item, this, ::updateState)) {
                updateState()
            } else if (item.isCurrentTheme) {
                setButtonState(false, R.string.store_applied)
                purchaseButton().setOnClickListener(null)
            } else {
                setButtonState(true, R.string.apply)
                purchaseButton().setOnClickListener {
                    // Applying tries the first installed package from packageNames, then the
                    // downloaded theme file; if neither exists, invalidateButton re-evaluates the
                    // item.
                    if (item.packageNames.isNotEmpty()) {

                        val themeId = item.packageNames
                                .find { AppPackageUtils.isInstalled(this, it) }
                        if (themeId != null) {
                            App.instance.loadSkin(null, themeId, true)
                            // The SKU is saved only for an activated theme; otherwise the saved
                            // SKU is cleared.
                            GooglePlayPurchaseChecker.saveThemeSku(if (themeActivated) item.inAppId else null)

                            // This activity is itself subscribed, so posting theme_applied also
                            // reaches onMessageReceiver, which calls finish().
                            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))
                            setButtonState(false, R.string.store_applied)
                            purchaseButton().setOnClickListener(null)
                            return@setOnClickListener
                        }

                        val themeFile = item.themeFile
                        if (themeFile.exists()) {
                            App.instance.loadSkin(themeFile, item.packageNames.last(), true)
                            GooglePlayPurchaseChecker.saveThemeSku(if (themeActivated) item.inAppId else null)

                            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))
                            setButtonState(false, R.string.store_applied)
                            purchaseButton().setOnClickListener(null)
                            return@setOnClickListener
                        }

                        invalidateButton()
                        return@setOnClickListener
                    }
                    // An item with no package names applies the built-in theme for its themeStyle.
                    val style = item.themeStyle
                    App.instance.loadDefaultTheme(style)

                    EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))

                    setButtonState(false, R.string.store_applied)
                    purchaseButton().setOnClickListener(null)
                }
            }
        } else if (item.id == "vk") {
            // For the "vk" item, the label depends on the build flavour and the "vk_hidden"
            // preference, and every click toggles the plugin.
            if (!BuildConfig.GOOGLE_PLAY_VERSION && App.pref.getBoolean("vk_hidden", false)) {
                setButtonState(false, R.string.common_google_play_services_install_text)
            } else {
                setButtonState(false, R.string.delete)
            }
            purchaseButton().setOnClickListener {
                toggleVkPlugin()
            }
        } else {
            setButtonState(false, R.string.store_applied)
            purchaseButton().setOnClickListener(null)
        }
    }

    /**
     * Clears the saved theme SKU, then unlocks the item with finishWithResult's default arguments.
     */
    fun clearPurchaseAndRefresh() {
        GooglePlayPurchaseChecker.saveThemeSku(null)
        finishWithResult()
    }

    fun onThemeAvailable() {
        // Installed items continue to the install-aware states; otherwise the button becomes a
        // download button wired through setDownloadState.
        if (StoreEntryData.isThemeInstalled(item.packageNames, item.id)) {
            onItemInstalledAndAvailable()
        } else {
            setButtonState(true, R.string.download)
            setDownloadState(::downloadState, ::onItemInstalledAndAvailable)
        }
    }

    /**
     * Restores the price, discount, card and site views and right-aligns the status text for the
     * purchase state.
     */
    fun showPurchasedLayout() {
        priceLayout().visibility = View.VISIBLE
        discountLayout().visibility = View.VISIBLE
        cardLayout().visibility = View.VISIBLE
        findViewById<View>(R.id.stellioruTextView).visibility = View.VISIBLE
        statusText().gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        statusText().setPadding(0, 0, 0, 0)
        purchaseButton().setPadding(resources.getDimensionPixelSize(R.dimen.buy_activity_button_side_padding), 0, resources.getDimensionPixelSize(R.dimen.buy_activity_button_side_padding), 0)
    }

    /**
     * Both branches end with the status text centered and showing stringId, and the price,
     * discount and card labels hidden; showEnter only chooses whether the purchase button stays
     * visible.
     */
    fun setButtonState(showEnter: Boolean, stringId: Int) {
        if (showEnter) {
            showPurchaseButton()
        } else {
            hideCard()
            hideDiscount()
        }
        findViewById<View>(R.id.whiteCardForeverTextView).visibility = View.GONE
        findViewById<View>(R.id.stellioruTextView).visibility = View.GONE
        statusText().visibility = View.VISIBLE
        statusText().setText(stringId)
        discountLayout().visibility = View.GONE
        priceLayout().visibility = View.GONE
        statusText().gravity = Gravity.CENTER
    }

    override fun finishWithResult(afterPurchase: Boolean, fromGooglePlay: Boolean) {
        // Returns the item and how it was unlocked; unlike updatePurchaseState, this always
        // reports RESULT_OK.
        setResult(Activity.RESULT_OK, Intent().putExtra("icon", item).putExtra("is_google_play_purchased", fromGooglePlay))

        // A non-Play unlock of the theme saved as current clears that saved SKU.
        if (!fromGooglePlay && item.inAppId == GooglePlayPurchaseChecker.currentThemeSku) {
            GooglePlayPurchaseChecker.saveThemeSku(null)
        }
        activatedLayout().visibility = View.GONE
        purchaseLayout().visibility = View.GONE
        themeActivated = true
        onThemeAvailable()
        // The click runs whatever handler onThemeAvailable just attached, such as download or
        // apply.
        if (afterPurchase) {
            purchaseButton().performClick()
        }
    }

    /**
     * Puts the item back into a priced purchase state. The licenseInfo argument defaults to the
     * cached value and overwrites the cache only when non-null, and the result is set to
     * RESULT_CANCELED.
     */
    private fun updatePurchaseState(licenseInfo: StoreConfig? = this.licenseInfo, price: Price?) {
        if (licenseInfo != null) {
            this.licenseInfo = licenseInfo
        }
        checker!!.trackSku(item.inAppId!!, false)
        themeActivated = false
        setResult(Activity.RESULT_CANCELED)
        // Non-Play builds, or Play builds whose config has highlightStore 0, show the purchase
        // button; Play builds with a null config or any other value show the green card.
        if (!BuildConfig.GOOGLE_PLAY_VERSION) {
            showPurchaseButton()
        } else if (licenseInfo != null && licenseInfo.highlightStore == 0) {
            showPurchaseButton()
        } else {
            findViewById<View>(R.id.greenCard).visibility = View.VISIBLE
            showGreenCard()
        }
        showPurchasedLayout()
        // Falls back to the base price for the current language when no price is given.
        if (price != null) {
            showPrice(price)
        } else {
            showBasePrice(item.prices.priceByLanguage())
        }
        // In this state, purchase opens the themes site and delete stops tracking the SKU.
        purchaseButton().setOnClickListener {
            startActivitySafe(IntentUtils.buildViewIntent(CommonReceiver.buildUrlWithReferrer("store.example/themes")))
        }
        deleteButton().setOnClickListener {
            checker!!.untrackSku(item.inAppId!!)
        }
    }

    /**
     * With maxScrollOffset 200 and scrollY 150, progress is 0.25, the image and title shift by
     * -150, the shadow sits at 50 and its alpha is 0.5; the shadow stays hidden until half
     * collapse and reaches alpha 1 at full collapse.
     */
    override fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
        val scrolled = scrollY.toFloat()
        // 1 when not scrolled, 0 when the header is fully collapsed
        val progress = 1f - when {
            scrolled >= maxScrollOffset -> 1f
            scrolled <= 0f -> 0f
            else -> scrolled / maxScrollOffset
        }
        // Sticky views are updated on the next frame, after the scroll is applied.
        scrollView().post {
            scrollView().updateStickyViews(R.id.title)
        }
        val translation = maxScrollOffset * (progress - 1f)
        mainImage().translationY = translation
        toolbarTitle.translationY = translation
        // The shadow moves and fades only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            statusBarShadow.translationY = translation + maxScrollOffset
            val shadowProgress = 1f - progress - 0.5f
            statusBarShadow.alpha = if (shadowProgress < 0f) 0f else shadowProgress * 2f
        }
    }

    /**
     * Every action in ActionNames.allActions() is forwarded to intentHandler.
     */
    private fun registerGlobalReceiver() {
        globalReceiver = MultipleBroadcastReceiver()
        buildGlobalReceiver(globalReceiver)
        registerReceiver(globalReceiver, globalReceiver.createIntentFilter())
    }

    protected fun buildGlobalReceiver(receiver: MultipleBroadcastReceiver) {
        receiver.addHandler({ intentHandler?.handleActivityResult(it) }, *ActionNames.allActions())
    }

    /**
     * For themes, a click starts downloadState; other items open downloadUrl in a viewer, and a
     * click does nothing when that URL is empty.
     */
    fun setDownloadState(downloadState: (() -> Unit) -> Unit, onItemInstalledAndAvailable: () -> Unit) {
        updateBehindImageOrNothing()
        purchaseButton().setOnClickListener {
            if (item.categoryId == "themes") {
                downloadState(onItemInstalledAndAvailable)
            } else if (!item.downloadUrl.isNullOrEmpty()) {
                try {
                    startActivity(IntentUtils.buildViewIntent(item.downloadUrl!!))
                } catch (e: ActivityNotFoundException) {
                    // A missing handler for the URL is only logged.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Shows a loading label and disables clicks while the theme downloads through the io()
     * extension, bound to ON_DESTROY. An error logs, toasts and re-runs invalidateButton;
     * completion runs the callback and then clicks the new handler, so a downloaded theme is
     * applied at once.
     */
    fun downloadState(onItemInstalledAndAvailable: () -> Unit) {
        setButtonState(false, R.string.store_loading)
        purchaseButton().setOnClickListener(null)
        apkUrlsHolder
                .downloadTheme(item.id)
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({}, {
                    Errors.logError(it)
                    Errors.toastErrorHandler(it)
                    invalidateButton()
                }, {
                    onItemInstalledAndAvailable()
                    purchaseButton().performClick()
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The drawables are cleared first so the views no longer hold the bitmaps whose references
        // are closed next.
        behindImage().setImageDrawable(null)
        mainImage().setImageDrawable(null)
        imageDataSource?.close()
        imageReference?.close()
        EventBus.getDefault().unregister(this)
        // Unregisters the receiver registered in onCreate, so the two calls stay paired.
        unregisterReceiver(globalReceiver)
    }

    @Subscribe
    fun onMessageReceiver(event: MessageBundleBuilder) {
        if (event.message == "air.stellio.player.action.theme_applied") {
            finish()
        } else if (event.message == "air.stellio.player.action.vk_plugin_changed") {
            invalidateButton()
        }
    }
}
