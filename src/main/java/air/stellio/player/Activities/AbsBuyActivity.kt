package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Apis.models.LocalizedScreenshots
import air.stellio.player.Apis.models.Price
import air.stellio.player.Apis.models.StoreConfig
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Apis.models.displayOldPrice
import air.stellio.player.Apis.models.displayPrice
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Dialogs.FAQDialog
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.Monetization
import air.stellio.player.R
import air.stellio.player.Utils.AppPackageUtils
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.startActivitySafe
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.imagepipeline.common.ResizeOptions
import io.reactivex.disposables.CompositeDisposable
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener
import org.solovyev.android.checkout.ResponseCodes

/**
 * Base of the purchase screens (premium in BuyActivity, one theme in StoreEntryActivity): a
 * header image over a scrolling page with screenshots, the price, and the Google Play, site and
 * activation code buttons. Whether something is bought is decided by the purchase checker and the
 * activation dialogs only.
 */
abstract class AbsBuyActivity : ThemedActivity() {

    var checker: GooglePlayPurchaseChecker? = null

    /** Height of the header image in pixels. */
    var imageHeight: Double = 0.0

    lateinit var versionView: TextView
    lateinit var licenseView: TextView

    private var hadPremium = false
    private val disposables = CompositeDisposable()

    /** The in-app product (SKU) this screen sells. */
    abstract fun getProductId(): String

    /** Shows the dialog that checks an activation code for this product. */
    abstract fun showActivationDialog()

    /** Whether the remote config lets the Google Play purchase be offered as a donation. */
    abstract fun isInAppPurchaseDonateEnabled(): Boolean

    /** Opens the site's purchase page. */
    abstract fun openSiteForPurchase(allInclusive: Boolean)

    /** Crops the header picture into the image behind the toolbar. */
    abstract fun updateBehindImage()

    /**
     * Called when the player's licence turns to full access while this screen is open.
     */
    open fun onPremiumStateChanged(premiumUnlocked: Boolean, hadPremiumBefore: Boolean) {
    }

    /**
     * Called once the product is owned: afterPurchase when it was bought just now, fromGooglePlay
     * when Google Play (and not a code) owns it.
     */
    open fun finishWithResult(afterPurchase: Boolean = false, fromGooglePlay: Boolean = false) {
        setResult(RESULT_OK, Intent().putExtra("is_google_play_purchased", fromGooglePlay))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hadPremium = App.instance.resolvedLicense.isFullAccess()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Only pages built on a StickyScrollView report their scrolling.
        (findViewById<View>(R.id.scrollView) as? StickyScrollView)?.onScrollChangedListener =
                { x, y, oldX, oldY -> onScrollChanged(x, y, oldX, oldY) }
    }

    fun initViews() {
        setupTitles()
        setupButtons()
    }

    fun mainImage(): ImageView = findViewById(R.id.mainImage)

    fun behindImage(): ImageView = findViewById(R.id.behindImage)

    fun scrollView(): StickyScrollView = findViewById(R.id.scrollView)

    fun purchaseLayout(): View = findViewById(R.id.purchaseLayout)

    fun activatedLayout(): View = findViewById(R.id.activatedLayout)

    fun purchaseButton(): TextView = findViewById(R.id.purchaseButton)

    fun deleteButton(): View = findViewById(R.id.deleteButton)

    fun priceLayout(): View = findViewById(R.id.priceLayout)

    fun discountLayout(): View = findViewById(R.id.discountLayout)

    fun cardLayout(): View = findViewById(R.id.cardLayout)

    fun statusText(): TextView = findViewById(R.id.statusText)

    /** The player's version, and the licence it runs with, at the foot of the page. */
    fun setupTitles() {
        versionView = findViewById(R.id.textVersion)
        licenseView = findViewById(R.id.textLicense)
        versionView.text = AppPackageUtils.getVersionName(this)
        licenseView.text = App.instance.resolvedLicense?.name ?: ""
    }

    fun setupButtons() {
        purchaseButton().setOnClickListener { onClickGooglePlayPurchase(getProductId()) }
        findViewById<View>(R.id.enterCode).setOnClickListener { showActivationDialog() }
        findViewById<View>(R.id.buttonSite).setOnClickListener { openSiteForPurchase(false) }
        findViewById<View>(R.id.faq).setOnClickListener {
            FAQDialog.newInstance(true).show(supportFragmentManager, "FAQDialog")
        }
        findViewById<View>(R.id.mailto).setOnClickListener {
            startActivitySafe(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email))))
        }
    }

    open fun onClickGooglePlayPurchase(inAppId: String) {
        checker?.purchaseSku(inAppId)
    }

    /** A paid item: the purchase block is shown, the "activated" block hidden. */
    fun showPurchaseAwareness() {
        purchaseLayout().visibility = View.VISIBLE
        activatedLayout().visibility = View.GONE
    }

    fun showPurchaseButton() {
        purchaseButton().visibility = View.VISIBLE
        cardLayout().visibility = View.GONE
    }

    fun showGreenCard() {
        cardLayout().visibility = View.VISIBLE
        purchaseButton().visibility = View.GONE
    }

    fun hideCard() {
        cardLayout().visibility = View.GONE
    }

    fun hideDiscount() {
        discountLayout().visibility = View.GONE
    }

    /** The price, and the old price with the discount when the price is on sale. */
    fun showPrice(price: Price) {
        priceLayout().visibility = View.VISIBLE
        findViewById<TextView>(R.id.textPrice).text = price.displayPrice
        if (price.sale > 0 && price.oldPrice > price.amount) {
            discountLayout().visibility = View.VISIBLE
            findViewById<TextView>(R.id.textOldPrice).text = price.displayOldPrice
            findViewById<TextView>(R.id.textDiscount).text = "-${price.sale}%"
        } else {
            hideDiscount()
        }
    }

    fun showBasePrice(price: Price) {
        showPrice(price)
    }

    /** Shows the price the provider gives, when it gives one. */
    fun setBanner(priceProvider: () -> Price?) {
        priceProvider()?.let { showPrice(it) }
    }

    /** Shows the price taken from the monetization config once it is loaded. */
    fun setPriceExtractor(extractor: (StoreConfig?) -> Price?) {
        disposables.add(Monetization.instance.requestMonetization().subscribe({ config ->
            extractor(config)?.let { showPrice(it) }
        }, { AppLogger.logException(it) }))
    }

    /**
     * Runs onPurchased when the theme is owned: by the key stored for it, or else by Google Play
     * once the checker has loaded its purchases; onNotPurchased otherwise.
     */
    fun doAfterThemePurchasedOrLoaded(activity: AbsBuyActivity, item: StoreEntryData,
                                      onPurchased: () -> Unit, onNotPurchased: () -> Unit) {
        if (item.isPurchased) {
            onPurchased()
            return
        }
        val sku = item.inAppId
        val purchaseChecker = activity.checker
        if (sku == null || purchaseChecker == null) {
            onNotPurchased()
            return
        }
        purchaseChecker.observeSkuPurchase(sku) { products ->
            if (products.isSkuOwned(sku)) onPurchased() else onNotPurchased()
        }
    }

    fun setupImage(onLaidOut: (ImageView) -> Unit) {
        val image = mainImage()
        image.post {
            onLaidOut(image)
            updateBehindImageOrNothing()
        }
    }

    fun setImageHeightRatio(height: Double) {
        imageHeight = height
        val image = mainImage()
        image.layoutParams.height = height.toInt()
        image.requestLayout()
    }

    /** Puts the header under the toolbar: the page starts below a space of the given height. */
    fun addToolbarSpacer(onAdded: () -> Unit, height: Int) {
        val content = scrollView().getChildAt(0) as? ViewGroup ?: return
        content.addView(View(this), 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        onAdded()
    }

    open fun prepareHeader() {
        behindImage().visibility = View.VISIBLE
    }

    fun isBehindImageVisible(): Boolean = behindImage().visibility == View.VISIBLE

    fun updateBehindImageOrNothing() {
        if (isBehindImageVisible()) updateBehindImage()
    }

    /**
     * Fills the screenshot list recyclerId with the screenshots in the player's language.
     * scrollInsideParent lets the list scroll on its own inside the page.
     */
    fun setupScreenshots(screenshots: LocalizedScreenshots, itemLayout: Int, startPadding: Int,
                         resizeOptions: ResizeOptions, scrollInsideParent: Boolean = false,
                         recyclerId: Int = R.id.recyclerScreenshots) {
        val recycler = findViewById<RecyclerView>(recyclerId)
        val language = PrefFragment.getLanguage()
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler.isNestedScrollingEnabled = scrollInsideParent
        recycler.adapter = ScreenshotsAdapter(screenshots.buildUrls(language), itemLayout,
                screenshots.buildSmallUrls(language), resizeOptions, startPadding)
    }

    /** Keeps the header's behind image in step with the page; subclasses move their views. */
    open fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (isBehindImageVisible()) {
            behindImage().translationY = -scrollY.toFloat()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        checker?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        val hasPremium = App.instance.resolvedLicense.isFullAccess()
        if (hasPremium && !hadPremium) {
            onPremiumStateChanged(true, hadPremium)
        }
        hadPremium = hasPremium
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        checker?.destroy()
    }

    /**
     * Listener of the Google Play purchase flow. The checker itself reloads the purchases after a
     * flow ends, so this only reports a failed flow (purchases unavailable) to the user.
     */
    class BillingListener : RequestListener<Purchase> {
        override fun onSuccess(result: Purchase) {
            AppLogger.logDebug("#Billing purchase done: ${result.sku}")
        }

        override fun onError(response: Int, e: Exception) {
            AppLogger.logException("#Billing purchase failed, response = $response", e)
            if (response != ResponseCodes.USER_CANCELED) ToastManager.showShort(R.string.fnct_not_available)
        }
    }
}
