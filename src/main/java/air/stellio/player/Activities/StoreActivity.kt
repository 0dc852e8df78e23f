/*
 * Shows the theme store: a banner carousel above a list of store entries, each with an icon,
 * screenshots, a category, a badge and an install or buy button. Store data comes from the view
 * model after recreation, or first from a cache reader, and then from the network; every load
 * passes through applyStoreData, which adjusts entries and banners, saves the response in the view
 * model and calls refreshContent. Prices and purchase states of paid entries live in themeStates,
 * keyed by entry id. loadPrices, the billing checker observers and the results of the entry and
 * all-inclusive screens fill it, then notify the adapter, which reads it when binding. Deep links
 * and the theme_name extra open a theme through openThemeAfterLoad, which waits in pendingAction
 * until the next refreshContent when no data is loaded yet.
 */
package air.stellio.player.Activities

import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.Banner
import air.stellio.player.Apis.models.LocalizedUrl
import air.stellio.player.Apis.models.StoreResponse
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Apis.models.displayPrice
import air.stellio.player.Apis.models.localize
import air.stellio.player.Apis.models.getPriceAndAddSaleIfNeed
import air.stellio.player.Apis.models.priceByLanguage
import air.stellio.player.App
import air.stellio.player.Datas.DataViewModel
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.ActionNames
import air.stellio.player.Helpers.Analytics.AnalyticManager
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.MultipleBroadcastReceiver
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.remoteConfig
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.getColorCompat
import air.stellio.player.Utils.applyCornerRadius
import air.stellio.player.Utils.io
import air.stellio.player.isSignatureValid
import air.stellio.player.menu.PluginManager

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import com.zanlabs.widget.infiniteviewpager.InfiniteViewPager
import com.zanlabs.widget.infiniteviewpager.indicator.CirclePageIndicator

import io.reactivex.Observable

import java.util.Collections

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Unchecked casts occur where the view model's untyped data is treated as a StoreResponse.
 */
@Suppress("UNCHECKED_CAST")
class StoreActivity : BaseOrientationActivity() {
    /**
     * Stays null until the first refreshContent, so loadStoreData's error path and the
     * license_resolved handler use its nullness to tell whether content is on screen.
     */
    var adapter: StoreAdapter? = null
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var textError: TextView
    lateinit var textTryAgain: TextView
    lateinit var viewPager: InfiniteViewPager
    lateinit var linePageIndicator: CirclePageIndicator
    lateinit var bannerAdapter: BannerAdapter
    /**
     * Current store response. The adapters and loadPrices dereference it with !!, so they may only
     * run after a load has set it.
     */
    var storeData: StoreResponse? = null
        set(value) {
            field = value
        }

    /**
     * One-shot callback: whichever price or purchase update comes next invokes it and clears it.
     */
    var priceCallback: (() -> Unit)? = null

    /**
     * License checkers for paid entries. loadPrices creates them once, and globalReceiver passes
     * every matching broadcast to each of them.
     */
    val items = ArrayList<ThemeLicenseChecker>()
    /**
     * Maps an entry id to "purchased" or to a display price string. A missing key means the state
     * is still loading, which onBindViewHolder shows as a disabled loading button.
     */
    val themeStates = HashMap<String, String>()
    /**
     * In-app ids known to be owned. Being a list, repeated adds keep duplicates and each remove
     * drops only one occurrence.
     */
    val purchasedSkus = mutableListOf<String>()
    /**
     * One shared download observable per theme id, so a second downloadApk call for the same theme
     * joins the running download instead of starting another.
     */
    val observableCache = HashMap<String, Observable<Int>>()

    private lateinit var globalReceiver: MultipleBroadcastReceiver
    lateinit var receiverPackage: BroadcastReceiver
    private lateinit var googlePlayPurchaseChecker: GooglePlayPurchaseChecker

    /**
     * Deferred open-theme action. refreshContent runs it once and clears it.
     */
    private var pendingAction: (() -> Unit)? = null

    val apkUrlsHolder = ApkUrlsHolder()

    /**
     * Handles results from StoreEntryActivity (request 270) and AllInclusiveActivity (request
     * 290), both started from this class. A cancelled result or one without data is ignored.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK || data == null) {
            return
        }

        when (requestCode) {
            // The returned "icon" extra is the entry. With the Google Play flag set and an in-app
            // id present, its sku is tracked and added to purchasedSkus; otherwise it is untracked
            // and removed. In both branches the entry's state becomes "purchased".
            270 -> {
                if (storeData != null) {
                    val entryData =
                        data.getParcelableExtra<StoreEntryData>("icon")

                    val isGooglePlayPurchased =
                        data.getBooleanExtra("is_google_play_purchased", false)
                            && entryData.inAppId != null

                    if (isGooglePlayPurchased) {
                        purchasedSkus.add(entryData.inAppId!!)
                        googlePlayPurchaseChecker.trackSku(entryData.inAppId!!, true)
                    } else {
                        googlePlayPurchaseChecker.untrackSku(entryData.inAppId!!)
                        purchasedSkus.remove(entryData.inAppId)
                    }

                    themeStates[entryData.id] = "purchased"
                }
                adapter?.notifyDataSetChanged()
            }
            // On success, every entry that already has a state is marked purchased, and the store
            // data is reapplied so the banners are rebuilt from the current player license.
            290 -> {
                val isSuccess = data.getBooleanExtra("is_success", false)

                if (isSuccess) {
                    themeStates.keys.forEach { key -> themeStates[key] = "purchased" }
                    adapter?.notifyDataSetChanged()

                    storeData?.let { applyStoreData(it) }
                }
            }
        }
    }

    /**
     * When the store is the only activity in its task, as after opening from a deep link, Back
     * opens MainActivity instead of leaving the app.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            finish()
            startActivity(Intent(this@StoreActivity, MainActivity::class.java))
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // newNavbar is a SystemBarController only from Lollipop on. KitKat gets a translucent
        // status bar and null, and older versions get null. All of this is set before
        // super.onCreate and setContentView.
        val newNavbar =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = Color.TRANSPARENT

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ResourcesHelper.setStatusBarTheme(false, this)
                    }

                    SystemBarController.createFor(
                        this,
                        R.array.navbar_store_color
                    )
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    null
                }
            } else {
                null
            }

        window.setBackgroundDrawable(ColorDrawable(getColorCompat(R.color.store_background)))

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        // Status bar padding is reserved from KitKat on, matching the translucent or transparent
        // bar requested above.
        SystemBarController.applyStatusBarPadding(this, newNavbar, reserve = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)

        if (newNavbar != null) {
            // The layout root is moved inside the controller's view so it can draw the navigation
            // bar area.
            newNavbar.addView(findViewById<View>(R.id.root))
        }

        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }

        recyclerView = findViewById(R.id.recyclerView)

        // Phones in portrait get a single-column list. Everything else gets a grid with 2 columns,
        // or 3 on large tablets. The decoration always receives -7dp spacing and the column count.
        if (!ResourcesHelper.isTablet && !ResourcesHelper.isLandscape) {
            recyclerView.layoutManager =
                LinearLayoutManager(this)

            recyclerView.addItemDecoration(
                SpacingItemDecoration(
                    -ResourcesHelper.dpToPx(7),
                    1
                )
            )
        } else {
            val columnsCount =
                if (ResourcesHelper.isTablet && ResourcesHelper.isLarge) 3 else 2

            recyclerView.layoutManager =
                GridLayoutManager(this, columnsCount)

            recyclerView.addItemDecoration(
                SpacingItemDecoration(
                    -ResourcesHelper.dpToPx(7),
                    columnsCount
                )
            )
        }

        // Forwards every action in ActionNames.allActions to each checker in items.
        registerGlobalReceiver()

        progressBar = findViewById(R.id.progressBar)
        textError = findViewById(R.id.textErrorTitle)
        textTryAgain = findViewById(R.id.textTryAgain)
        viewPager = findViewById(R.id.viewPager)
        linePageIndicator = findViewById(R.id.indicator)

        textError.visibility = View.GONE
        textTryAgain.visibility = View.GONE

        setupBannerPager()

        // The checker's four LiveData streams are observed below. Each observer updates
        // purchasedSkus, themeStates or the saved license and redraws affected rows.
        val checker = GooglePlayPurchaseChecker.createChecker(
            this, null, true
        )

        // Adds the premium sku and requires the saved player license to give full access, throwing
        // IllegalStateException otherwise. It then stores the license on App and posts
        // license_resolved, which this activity also receives and answers with refreshContent.
        checker
            .licenseEffect
            .observe(this, Observer {
                AppLogger.logDebug("#Billing StoreActivity playerWasActivated")

                purchasedSkus.add("stellio_premium")

                val license = GooglePlayPurchaseChecker.playerLicense
                if (!license.isFullAccess()) {
                    throw IllegalStateException()
                }

                App.instance.resolvedLicense = license
                EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.license_resolved"))
            })

        // Drops the premium sku and saves the Locked license, so isFullAccess checks made after
        // this see a locked player.
        checker
            .purchaseDetailsEvent
            .observe(this, Observer {
                AppLogger.logDebug("#Billing StoreActivity playerWasDeactivated")

                purchasedSkus.remove("stellio_premium")

                GooglePlayPurchaseChecker.savePlayerLicense(ResolvedLicense.Locked)
            })

        // Each sku matching an entry's in-app id marks that entry purchased and redraws its row.
        // The first sku with no matching entry, or missing store data, ends the whole loop through
        // return@Observer, so later skus in the same list are skipped.
        checker
            .revokedSkus
            .observe(this, Observer { skus ->
                if (skus == null) {
                    return@Observer
                }

                skus.forEach { sku ->
                    AppLogger.logDebug("#Billing StoreActivity themeWasActivated")

                    val data =
                        storeData?.entries?.firstOrNull { entry -> entry.inAppId == sku }
                            ?: return@Observer

                    themeStates[data.id] = "purchased"
                    priceCallback?.invoke()
                    priceCallback = null

                    adapter?.notifyItemChanged(storeData!!.entries.indexOf(data))

                    purchasedSkus.add(sku)
                }
            })

        // Receives sku and optional product pairs. Each sku matching an entry gets a price back in
        // themeStates and leaves purchasedSkus. As in the observer above, an unmatched sku ends
        // the loop.
        checker
            .newPurchases
            .observe(this, Observer { skusWithProducts ->
                skusWithProducts ?: return@Observer

                skusWithProducts.forEach { (sku, product) ->
                    AppLogger.logDebug("#Billing StoreActivity themeWasDeactivated, sku = $sku")

                    // The applied theme's sku going inactive drops the saved theme sku, while
                    // player deactivation above locks the player.
                    if (sku == GooglePlayPurchaseChecker.currentThemeSku) {
                        GooglePlayPurchaseChecker.saveThemeSku(null)
                    }

                    val data =
                        storeData?.entries?.firstOrNull { entry -> entry.inAppId == sku }
                            ?: return@Observer

                    val id = data.id
                    // With a product, the price comes from it combined with the entry's
                    // googlePrices. Without one, the language-specific price from the store data
                    // is used.
                    val price = product?.let { it.getPriceAndAddSaleIfNeed(data.googlePrices) }
                    val priceStr =
                        price?.displayPrice ?: data.prices.priceByLanguage().displayPrice

                    themeStates[id] = priceStr

                    priceCallback?.invoke()
                    priceCallback = null

                    adapter?.notifyItemChanged(storeData!!.entries.indexOf(data))

                    purchasedSkus.remove(sku)
                }
            })

        this.googlePlayPurchaseChecker = checker

        // After recreation the view model still holds the last response, so content is shown at
        // once. Otherwise the cached response is read off the main thread. The network load
        // follows in both cases.
        storeData = ViewModelProviders.of(this).get(DataViewModel::class.java).data as StoreResponse?

        if (storeData == null) {
            val request = Observable
                .fromCallable(StoreDataCacheReader)
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)

            // A cache hit is shown before the network request starts. A cache failure only shows
            // the spinner, and the network load supplies the first content.
            request.subscribe(
                {
                    applyStoreData(it)
                    loadStoreData()
                },
                {
                    progressBar.visibility = View.VISIBLE
                    loadStoreData()
                }
            )
        } else {
            refreshContent()
            loadStoreData()
        }

        // Registered after the list setup, because its callback redraws rows through adapter.
        registerPackageReceiver()

        EventBus.getDefault().register(this)

        if (intent == null) {
            return
        }

        // VIEW intents with data go to handleDeepLink and skip the theme_name extra.
        if (intent.data != null && intent.action == Intent.ACTION_VIEW) {
            handleDeepLink(intent)
            return
        }

        // Opens the named theme without an id. It is applied unless the theme_apply extra is
        // false.
        val themeName = intent.getStringExtra("theme_name")
        if (!themeName.isNullOrEmpty()) {
            openThemeAfterLoad(themeName, null, intent.getBooleanExtra("theme_apply", true))
        }
    }

    /**
     * Releases the two receivers and the EventBus registration made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(receiverPackage)
        EventBus.getDefault().unregister(this)
        unregisterReceiver(globalReceiver)
    }

    /**
     * theme_applied closes the store through onBackPressed. vk_plugin_changed reloads the data
     * from the cache loader. license_resolved refreshes only when an adapter exists, because
     * refreshContent's posted banner update reads storeData with !!.
     */
    @Subscribe
    fun onMessageReceiver(message: MessageBundleBuilder) {
        when (message.message) {
            "air.stellio.player.action.theme_applied" ->
                onBackPressed()
            "air.stellio.player.action.vk_plugin_changed" ->
                reloadStoreDataAsync()
            "air.stellio.player.action.license_resolved" -> {
                if (adapter != null) {
                    refreshContent()
                }
            }
        }
    }

    private fun registerGlobalReceiver() {
        globalReceiver = MultipleBroadcastReceiver()
        globalReceiver.addHandler({ intent ->
            items.forEach { item -> item.handleActivityResult(intent) }
        }, *ActionNames.allActions())

        registerReceiver(globalReceiver, globalReceiver.createIntentFilter())
    }

    /**
     * The top-level helper is called by its full name because this member has the same name. Rows
     * whose entry lists the changed package are redrawn so their install buttons update.
     */
    private fun registerPackageReceiver() {
        receiverPackage =
            air.stellio.player.Activities.registerPackageReceiver(this) { packageName ->
                storeData?.let {
                    it.entries.forEachIndexed { index, entryData ->
                        if (entryData.packageNames.contains(packageName)) {
                            adapter?.notifyItemChanged(index)
                        }
                    }
                }
            }
    }

    /**
     * Deep links that arrive while the store is already open are handled here. handleDeepLink
     * ignores other intents.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent ?: return

        handleDeepLink(intent)
    }

    fun loadPrices() {
        // Checkers are created only on the first call. Only paid entries whose pricesFromSite
        // key package passes isSignatureValid with the given hash get one.
        if (items.size == 0)
            storeData!!.entries
                .filter { it.type == "paid" && isSignatureValid(it.getRuPackageName(), "EC8BF53C0FA457FA6C608804CF6439C75DD70336") }
                .forEach {
                    items.add(ThemeLicenseChecker(it))
                }

        // Every non-empty in-app id is queried, regardless of entry type.
        val inAppIds = storeData!!.entries
            .filter { !it.inAppId.isNullOrEmpty() }
            .map { it.inAppId!! }

        // The first callback marks an entry purchased, the second records its display price. Both
        // fire priceCallback once and redraw the entry's row, found by its index in storeData.
        loadStoreEntries(
            this,
            items,
            inAppIds,
            storeData!!.entries,
            { entryDataFresh, isGooglePlayPurchased ->
                themeStates[entryDataFresh.id] = "purchased"

                // Only Google Play purchases go into purchasedSkus. A purchase found by a license
                // checker only changes themeStates.
                if (isGooglePlayPurchased && entryDataFresh.inAppId != null) {
                    purchasedSkus.add(entryDataFresh.inAppId!!)
                }

                priceCallback?.invoke()
                priceCallback = null

                adapter?.notifyItemChanged(storeData!!.entries.indexOf(entryDataFresh))
            },
            { entryDataFresh, fromGooglePlay ->
                val priceStr =
                    fromGooglePlay?.displayPrice
                        ?: entryDataFresh.prices.priceByLanguage().displayPrice

                themeStates[entryDataFresh.id] = priceStr

                // The sku is dropped only when the entry has an in-app id.
                if (entryDataFresh.inAppId != null) {
                    purchasedSkus.remove(entryDataFresh.inAppId!!)
                }

                priceCallback?.invoke()
                priceCallback = null

                adapter?.notifyItemChanged(storeData!!.entries.indexOf(entryDataFresh))
            }, googlePlayPurchaseChecker
        )
    }

    /**
     * id may be null, as for the theme_name extra. With store data present the action runs now,
     * otherwise on the next refreshContent.
     */
    fun openThemeAfterLoad(name: String, id: String?, apply: Boolean) {
        val scrollAndClickAction = ScrollAndClickFunction(this)
        val openThemeItemAction = OpenThemeItemFunction(
            this,
            name,
            apply,
            scrollAndClickAction,
            id
        )

        if (storeData != null) {
            openThemeItemAction()
        } else {
            // The store is not loaded yet, so the theme is opened after the next refresh
            pendingAction = { openThemeItemAction() }
        }
    }

    /**
     * Computes banner size from screen width. Portrait phones keep 8dp padding and a -11dp page
     * margin. Landscape phones and portrait tablets add a quarter of the width to the padding and
     * subtract half of it from the margin. Landscape tablets add a third and subtract width / 1.5.
     * Example: a 1200 px landscape phone at density 2 gets padding 16 + 300 = 316, margin -22 -
     * 600 = -622 and item width 1200 - 632 = 568.
     */
    fun setupBannerPager() {
        var pageMargin = ResourcesHelper.dpToPx(-11)
        var padding = ResourcesHelper.dpToPx(8)

        val screenWidth = ResourcesHelper.getWindowWidth(windowManager)
        val tablet7 = ResourcesHelper.isTablet

        if (ResourcesHelper.isLandscape || tablet7) {
            if (tablet7 && ResourcesHelper.isLandscape) {
                padding += screenWidth / 3
                pageMargin -= (screenWidth / 1.5f).toInt()
            } else {
                padding += screenWidth / 4
                pageMargin -= screenWidth / 2
            }
        }

        val width = screenWidth - padding * 2

        viewPager.pageMargin = pageMargin
        // Height is 0.4893 of the item width. With width 568 this gives 277 after truncation, and
        // a 1032 px wide portrait item gives 504.
        val height = (width * 0.4893f).toInt()
        ViewUtils.setViewHeight(viewPager, height)

        // Starts with no banners. refreshContent fills them once the store data arrives.
        bannerAdapter = BannerAdapter(
            Collections.emptyList(),
            padding,
            width,
            height
        )

        // Pages advance every 5000 ms, and up to three pages on each side stay created.
        viewPager.setAutoScrollTime(5000)
        viewPager.setOffscreenPageLimit(3)
        viewPager.adapter = bannerAdapter

        linePageIndicator.setViewPager(viewPager)

        // The banner pager sits in a RecyclerViewHeader attached to the list, so it scrolls away
        // with the entries.
        val recyclerHeaderView =
            findViewById<RecyclerViewHeader>(R.id.header)
        recyclerHeaderView.attachTo(recyclerView)

        recyclerView.setHasFixedSize(true)
    }

    @SuppressLint("CheckResult")
    fun loadStoreData() {
        StellioApi.staticApi
            .getStoreData()
            .map(StoreDataCacheWriter)
            .io()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .doFinally { progressBar.visibility = View.GONE }
            .subscribe(
                {
                    // A successful load clears any earlier error text before applying.
                    textError.visibility = View.GONE
                    textTryAgain.visibility = View.GONE
                    applyStoreData(storeData = it)
                },
                {
                    // Errors are shown only when no content is on screen. With an adapter already
                    // present, the failed refresh leaves the current list as it is.
                    if (adapter == null) {
                        if (adapter != null) {
                            adapter = null
                            recyclerView.adapter = null
                            storeData = null
                            ViewModelProviders.of(this).get(DataViewModel::class.java).data = null
                            bannerAdapter.setItems(Collections.emptyList())
                            viewPager.visibility = View.GONE
                            linePageIndicator.visibility = View.GONE
                        }
                        progressBar.visibility = View.GONE
                        textError.visibility = View.VISIBLE
                        textTryAgain.visibility = View.VISIBLE
                        textError.text = Errors.toErrorMessage(it)
                        Errors.logError(it)
                        // Retry hides the error views, shows the spinner and repeats the whole
                        // load.
                        textTryAgain.setOnClickListener {
                            textError.visibility = View.GONE
                            textTryAgain.visibility = View.GONE
                            progressBar.visibility = View.VISIBLE
                            loadStoreData()
                        }
                    }
                }
            )
    }

    @SuppressLint("CheckResult")
    fun reloadStoreDataAsync() {
        if (storeData == null) {
            return
        }

        Async
            .fromCallable(StoreDataCacheLoader)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(
                {
                    applyStoreData(it)
                },
                {
                    Errors.logError(it)
                }
            )
    }

    /**
     * Mutates the given response in place before storing it. Only the first entry with id "vk" is
     * removed, and only when plugins are not allowed.
     */
    fun applyStoreData(storeData: StoreResponse) {
        if (!PluginManager.isPluginAllowed) {
            storeData.entries
                .firstOrNull { it.id == "vk" }
                ?.let { storeData.entries.remove(it) }
        }

        val license = GooglePlayPurchaseChecker.playerLicense

        // An AllInclusive license replaces all banners with a single thank_you_banner. Otherwise,
        // with the in_app_purchase_donate remote flag set, a stellio_all_inclusive banner is put
        // first in front of the server banners.
        if (license == ResolvedLicense.AllInclusive) {
            storeData.banners.clear()

            storeData.banners.add(
                0,
                Banner(
                    name = "thank_you_banner",
                    promo = LocalizedUrl(
                        "https://cdn.example/img/banners_dialog/thank_you_banner.png",
                        null
                    )
                )
            )
        } else if (remoteConfig.getBoolean("in_app_purchase_donate")
            && license != ResolvedLicense.AllInclusive
        ) {
            storeData.banners.add(
                0,
                Banner(
                    name = "stellio_all_inclusive",
                    promo = LocalizedUrl(
                        "https://cdn.example/img/banners_dialog/supporter_pack_%s.jpg",
                        listOf("en", "ru", "es")
                    )
                )
            )
        }

        // Both the field and the view model get the same response, so recreation reuses it without
        // a new read.
        this.storeData = storeData

        (ViewModelProviders.of(this)
            .get(DataViewModel::class.java) as DataViewModel<StoreResponse>)
            .data = storeData

        refreshContent()

        // Prices load only while no state is known. Later reloads keep the existing states.
        if (themeStates.size == 0) {
            loadPrices()
        }
    }

    /**
     * The first call creates the adapter with stable ids from entry id hashes. Later calls redraw
     * every row.
     */
    fun refreshContent() {
        if (adapter == null) {
            adapter = StoreAdapter()
            adapter!!.setHasStableIds(true)

            recyclerView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }

        // Banner filtering is posted to run later on the main thread, so storeData must still be
        // set when it runs.
        viewPager.post {
            val storeData = storeData!!

            // Banners of themes for paid players are hidden once the license gives full access
            val actualBanners = storeData.banners
                .map {
                    // Each banner is paired with the entry whose id equals its name exactly.
                    // BannerAdapter matches ignoring case instead.
                    val entry = storeData.entries.firstOrNull { entry ->
                        entry.id == it.name
                    }

                    entry to it
                }
                .filter { (entry, _) ->
                    !(entry?.type == "for_paid_player" && App.instance.resolvedLicense.isFullAccess())
                }
                .map { it.second }

            bannerAdapter.setItems(actualBanners)
            bannerAdapter.notifyDataSetChanged()

            if (actualBanners.isEmpty()) {
                viewPager.visibility = View.GONE
                linePageIndicator.visibility = View.GONE
            } else {
                viewPager.visibility = View.VISIBLE

                // After the new items are set, the pager jumps to the last page and back to the
                // first without animation, so it rests on the first banner.
                viewPager.post {
                    viewPager.setCurrentItem(actualBanners.size - 1, false)
                    viewPager.setCurrentItem(0, false)
                }

                viewPager.startAutoScroll()
            }
        }

        // Runs right after the list adapter is in place, while the banner update may still be
        // pending.
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * Only stellio scheme links with host player are handled. The path must have at least three
     * segments, with "item" second. The third segment is the theme name, the optional fourth is
     * its id, and a fifth equal to "apply" applies it. Segments x, item, jblack, 7, apply open
     * jblack with id 7 and apply it.
     */
    fun handleDeepLink(intent: Intent) {
        if (intent.data?.scheme != "stellio" || intent.data?.host != "player") {
            return
        }

        val pathSegments = intent.data?.pathSegments

        if (pathSegments?.getOrNull(1) == "item" && pathSegments.size >= 3) {
            val themeName = pathSegments[2]
            val themeId = pathSegments.getOrNull(3)
            val action = pathSegments.getOrNull(4)

            openThemeAfterLoad(
                name = themeName,
                id = themeId,
                apply = action == "apply"
            )
        }

        // Replacing the intent means later reads of the activity's intent no longer see this link.
        // This happens only for matching scheme and host.
        this.intent = Intent()
    }

    /**
     * getOrPut makes concurrent calls for one theme share one observable, and share() multicasts
     * its progress values. doFinally removes the cache entry when the download ends or every
     * subscriber is gone, so the next call starts a new download.
     */
    fun downloadApk(theme: StoreEntryData): Observable<Int> = observableCache.getOrPut(theme.id) {
        apkUrlsHolder
            .downloadTheme(theme.id)
            .doFinally { observableCache.remove(theme.id) }
            .io()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .share()
    }

    companion object ThemeFreshChecker {
        /** Keeps the last digits of a version code: 10039 with 3 gives 39. */
        fun removePrefixFromVersionCode(versionCode: Int, digits: Int): Int =
            versionCode.toString().takeLast(digits).toInt()

        /**
         * Version codes of 10000 or more keep only their last three digits. For example, 20038
         * becomes 38, so material fails its 39 minimum, while 10039 passes. Codes below 10000 are
         * compared as they are. Packages not listed are always fresh.
         */
        fun isThemeFresh(packageName: String, versionCode: Int): Boolean {
            AppLogger.logDebug("isThemeFresh versionCode = $versionCode, packageName = $packageName")

            val versionCodeAfterRemoval =
                if (versionCode >= 10000)
                    removePrefixFromVersionCode(versionCode, 3)
                else versionCode

            AppLogger.logDebug("isThemeFresh versionCodeAfterRemoval = $versionCodeAfterRemoval, packageName = $packageName")

            // Minimal version codes of the built-in skins that are still supported
            val isThemeFresh = when (packageName) {
                "io.stellio.player.skin.material" -> versionCodeAfterRemoval >= 39
                "io.stellio.player.skin.jblack" -> versionCodeAfterRemoval >= 5
                "io.stellio.player.skin.thegrand" -> versionCodeAfterRemoval >= 22
                "io.stellio.player.skin.redline" -> versionCodeAfterRemoval >= 33
                "io.stellio.player.skin.exoblur" -> versionCodeAfterRemoval >= 28
                "io.stellio.player.skin.flat" -> versionCodeAfterRemoval >= 15
                else -> true
            }

            return isThemeFresh
        }
    }

    /**
     * Item count and ids come from storeData with !!, so this adapter exists only after a load.
     * Ids are hashes of entry ids, matching the stable ids set in refreshContent.
     */
    inner class StoreAdapter : RecyclerView.Adapter<ViewHolder>() {
        val storeActivity: StoreActivity
            get() = this@StoreActivity

        /**
         * One pool is shared by all screenshot rows, so their item views can be reused across
         * entries.
         */
        private val viewPool = RecyclerView.RecycledViewPool()

        override fun getItemCount() =
            storeData!!.entries.size

        override fun getItemId(position: Int) =
            storeData!!.entries[position].id.hashCode().toLong()

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {

            val entry = storeData!!.entries[position]

            // The row keeps its position as a tag. Long clicks are consumed without any action.
            holder.itemView.tag = position

            holder.itemView.setOnLongClickListener { true }

            // Only the "jfrost" entry shows the theme-picking checkbox, which opens
            // PickThemeActivity. It is checked with the automatic label when night mode switching
            // is on and a dark theme is not due. It is checked with the dark label when the
            // current theme package is jblack, and unchecked otherwise.
            if (entry.id == "jfrost") {
                holder.checkStoreItemContainer.visibility = View.VISIBLE
                holder.checkStoreItemContainer.setOnClickListener { startActivity(Intent(this@StoreActivity, PickThemeActivity::class.java)) }

                val check = holder.checkStoreItemContainer.findViewById<CheckBox>(R.id.checkStoreItem)

                when {
                    App.pref.getBoolean("according_night_mode", false) && !PickThemeActivity.isDarkThemeDue() -> {
                        check.isChecked = true
                        check.setText(R.string.pick_theme_automatically)
                    }
                    App.pref.getString("cur_theme_package_1", null) == "io.stellio.player.skin.jblack" -> {
                        check.isChecked = true
                        check.setText(R.string.pick_theme_dark_theme)
                    }
                    else -> {
                        check.isChecked = false
                        check.setText(R.string.pick_theme_dark_theme)
                    }
                }
            } else
                holder.checkStoreItemContainer.visibility = View.GONE

            // This one language code localizes the name, the screenshots, the category and the
            // badge of the row.
            val nameLanguageCode = PrefFragment.getLanguage()

            holder.title.text =
                entry.name
                    .localize(nameLanguageCode)

            // The icon is decoded at the square store_entry_icon_size, and the old controller is
            // passed on so Fresco can reuse it for the recycled view.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(entry.iconUrl))
                .setResizeOptions(ResizeOptions.forSquareSize(resources.getDimensionPixelSize(R.dimen.store_entry_icon_size)))
                .build()

            val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(holder.icon.controller)
                .setControllerListener(StoreImageLoadListener())
                .build()

            holder.icon.controller = controller

            // Screenshots are decoded at 0.564 of the row height in width. A 400 px height gives
            // 225 px width.
            val screenshotHeight = resources.getDimensionPixelSize(R.dimen.store_list_screenshot_height)

            holder.recyclerHorizontal.adapter = ScreenshotsAdapter(
                entry.screenshots.buildUrls(nameLanguageCode),
                R.layout.item_screenshot_store_entry,
                entry.screenshots.buildSmallUrls(nameLanguageCode),
                ResizeOptions.forDimensions((screenshotHeight * 0.564f).toInt(), screenshotHeight)!!,
                ResourcesHelper.dpToPx(7)
            )

            val category =
                storeData!!.categories.firstOrNull { it.id == entry.categoryId }

            // Color.parseColor throws on a color string it cannot read. The else branch clears
            // text and background so a recycled row does not keep another entry's category.
            if (category != null) {
                val color = Color.parseColor(category.color)

                holder.category.text =
                    category.name
                        .localize(nameLanguageCode)
                holder.category.setTextColor(color)

                val shape = GradientDrawable()
                shape.setStroke(ResourcesHelper.dpToPx(1), color)
                shape.setColor(Color.TRANSPARENT)
                shape.cornerRadius = ResourcesHelper.dpToPxFloat(8.0f)

                holder.category.setBackgroundDrawable(shape)
            } else {
                holder.category.text = null
                holder.category.setBackgroundDrawable(null)
            }

            val badge =
                storeData!!.badges.firstOrNull { it.id == entry.badgeId }

            // Without a badge the container is hidden and its text and image are cleared for the
            // same reason.
            if (badge != null) {
                holder.textBadge.text =
                    badge.text
                        .localize(nameLanguageCode)

                val shape = GradientDrawable()
                shape.setColor(Color.parseColor(badge.color))
                shape.cornerRadius = ResourcesHelper.dpToPxFloat(10.0f)

                holder.badgeIcon.setImageURI(badge.iconUrl)
                holder.containerBadge.setBackgroundDrawable(shape)
                holder.containerBadge.visibility = View.VISIBLE
            } else {
                holder.textBadge.text = null
                holder.badgeIcon.setImageURI(null as String?)
                holder.containerBadge.visibility = View.GONE
            }

            holder.titleFrame.setOnClickListener {
                // Entries for paid players open BuyActivity while the license lacks full access.
                // Otherwise the entry screen opens with request 270, whose result onActivityResult
                // handles.
                if (entry.type == "for_paid_player" && !App.instance.resolvedLicense.isFullAccess()) {
                    startActivity(Intent(this@StoreActivity, BuyActivity::class.java).putExtra("source", AnalyticManager.store))
                    return@setOnClickListener
                }

                startActivityForResult(
                    Intent(this@StoreActivity, StoreEntryActivity::class.java)
                        .putExtra("icon", entry as Parcelable),
                    270
                )
            }

            // The button helpers are rebuilt on each bind for this row's entry and position.
            // checkInstallState is what sets the button for every entry the user may install.
            val storeButtonStateBinder =
                StoreButtonStateBinder(
                    this, holder,
                    category,
                    entry
                )

            val progressVisibilitySetter =
                ProgressVisibilitySetter(holder)

            val startDownloadFunction =
                StartDownloadFunction(this, holder, progressVisibilitySetter, entry, position, storeButtonStateBinder)

            val updateInstallButtonAction =
                InstallButtonUpdater(this, holder, category, storeButtonStateBinder, startDownloadFunction, entry, position)

            val checkInstallState =
                InstallStateChecker(this, entry, updateInstallButtonAction, holder, storeButtonStateBinder, startDownloadFunction)


            // The button depends on entry type: free entries go straight to the install state, and
            // unknown types hide the button.
            if (entry.type == "free") {
                checkInstallState()
            } else if (entry.type == "for_paid_player") {
                if (App.instance.resolvedLicense.isFullAccess()) {
                    // With full access, the sku matching the license is tracked when the checker
                    // asks for a license check: premium for Unlocked, all-inclusive for
                    // AllInclusive.
                    if (googlePlayPurchaseChecker.needsLicenseCheck()) {
                        val license = GooglePlayPurchaseChecker.playerLicense

                        if (license == ResolvedLicense.Unlocked) {
                            googlePlayPurchaseChecker.trackSku("stellio_premium", true)
                        } else if (license == ResolvedLicense.AllInclusive) {
                            googlePlayPurchaseChecker.trackSku("stellio_all_inclusive", true)
                        }
                    }

                    checkInstallState()
                } else {
                    // Without full access the premium sku is tracked with false, and the button
                    // becomes a premium offer leading to BuyActivity.
                    googlePlayPurchaseChecker.trackSku("stellio_premium", false)

                    holder.textInstall.setBackgroundResource(R.drawable.store_buy_bg)
                    holder.textInstall.setTextColor(getColorCompat(R.color.store_button_buy_text))
                    holder.textInstall.visibility = View.VISIBLE
                    holder.textInstall.setText(R.string.store_get_premium)
                    holder.textInstall.setOnClickListener { startActivity(Intent(this@StoreActivity, BuyActivity::class.java).putExtra("source", AnalyticManager.store)) }
                }
            } else if (entry.type == "paid") {
                holder.textInstall.visibility = View.VISIBLE
                holder.textInstall.setTextColor(getColorCompat(R.color.store_button_buy_text))

                // Paid entries read themeStates. No state shows a disabled loading button with an
                // empty click handler, "purchased" goes to the install state, and any other value
                // is a price shown after the buy string and a space.
                val state = themeStates[entry.id]

                if (state == null) {
                    holder.textInstall.setBackgroundDrawable(
                        applyCornerRadius(
                            ColorDrawable(getColorCompat(R.color.store_button_inactive_bg)),
                            resources.getDimension(R.dimen.store_bg_corner_radius).toInt(), resources
                        )
                    )

                    holder.textInstall.setText(R.string.store_loading)
                    holder.textInstall.setTextColor(getColorCompat(R.color.store_button_inactive_text))
                    holder.textInstall.setOnClickListener { }
                } else {
                    if (state == "purchased") {
                        checkInstallState()
                    } else {
                        holder.textInstall.setBackgroundResource(R.drawable.store_buy_bg)

                        holder.textInstall.text =
                            ResourcesHelper.getString(R.string.buy) + " " +
                                    themeStates[entry.id]

                        holder.textInstall.setOnClickListener {
                            startActivityForResult(
                                Intent(this@StoreActivity, StoreEntryActivity::class.java)
                                    .putExtra("icon", entry as Parcelable),
                                270
                            )
                        }
                    }
                }
            } else {
                holder.textInstall.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_store_entry, p0, false)

            val holder = ViewHolder(view)
            // Each screenshot row scrolls horizontally and uses the shared view pool.
            holder.recyclerHorizontal.layoutManager =
                LinearLayoutManager(this@StoreActivity, RecyclerView.HORIZONTAL, false)
            holder.recyclerHorizontal.setHasFixedSize(true)
            holder.recyclerHorizontal.setRecycledViewPool(viewPool)

            return holder
        }
    }

    /**
     * Caches the row's views once at creation so binding does no lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: SimpleDraweeView =
            itemView.findViewById(R.id.imageIcon)
        val title: TextView =
            itemView.findViewById(R.id.textTitle)
        val recyclerHorizontal: RecyclerView =
            itemView.findViewById(R.id.recyclerHorizontal)
        val category: TextView =
            itemView.findViewById(R.id.textCategory)
        val textBadge: TextView =
            itemView.findViewById(R.id.textBadge)
        val containerBadge: ViewGroup =
            itemView.findViewById(R.id.containerBadge)
        val badgeIcon: SimpleDraweeView =
            itemView.findViewById(R.id.iconBadge)
        val textInstall: TextView =
            itemView.findViewById(R.id.textInstall)
        val titleFrame: View =
            itemView.findViewById(R.id.frameClickTitle)
        val downloadLeft: TextView =
            itemView.findViewById(R.id.textDownloadLeft)
        val downloadRight: TextView =
            itemView.findViewById(R.id.textDownloadRight)
        val progressBar: ProgressBar =
            itemView.findViewById(R.id.progressBar)
        val checkStoreItemContainer: View =
            itemView.findViewById(R.id.checkStoreItemContainer)
    }

    /**
     * Items change only through setItems, and the caller must notify afterwards, as refreshContent
     * does. padding is applied to both sides of every page.
     */
    inner class BannerAdapter(
        private var items: List<Banner>, private val padding: Int,
        private val itemWidth: Int, private val itemHeight: Int
    ) : com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter() {

        override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
            // A recycled page view is reused when the pager supplies one.
            val view =
                convertView ?: layoutInflater.inflate(R.layout.store_banner_page, container, false)
            val imageView = view.findViewById<SimpleDraweeView>(R.id.imageIcon)

            view.setPadding(padding, 0, padding, 0)

            val banner = items[position]

            var promoLocalized = banner.promo

            // A banner without its own promo image falls back to the promo image of the entry
            // whose id matches the banner name, ignoring case.
            if (promoLocalized == null) {
                val data = storeData!!.entries.firstOrNull { banner.name.equals(it.id, ignoreCase = true) }
                promoLocalized = data?.promo
            }

            // The promo is formatted for the current app language before display.
            val promo = promoLocalized?.formatForLang(PrefFragment.getLanguage())

            CoverUtils.displayImage(promo, imageView, ResizeOptions.forDimensions(itemWidth, itemHeight)!!)

            // The thank-you banner returns before a click handler is set.
            if (banner.name == "thank_you_banner") {
                return view
            }

            imageView.setOnClickListener {
                // The all-inclusive banner opens AllInclusiveActivity with request 290. Other
                // banners look up their entry ignoring case. Entries for paid players go to
                // BuyActivity without full access, a matched entry opens its screen with request
                // 270, and an unmatched banner does nothing.
                if (banner.name == "stellio_all_inclusive") {
                    startActivityForResult(
                        Intent(this@StoreActivity, AllInclusiveActivity::class.java),
                        290
                    )
                    return@setOnClickListener
                }

                val data = storeData!!.entries.firstOrNull { banner.name.equals(it.id, ignoreCase = true) }

                if (data?.type == "for_paid_player" && !App.instance.resolvedLicense.isFullAccess()) {
                    startActivity(Intent(this@StoreActivity, BuyActivity::class.java).putExtra("source", AnalyticManager.store))
                    return@setOnClickListener
                }

                if (data != null) {
                    startActivityForResult(
                        Intent(this@StoreActivity, StoreEntryActivity::class.java)
                            .putExtra("icon", data),
                        270
                    )
                }
            }

            return view
        }

        override fun getItemCount() = items.size

        fun setItems(items: List<Banner>) {
            this.items = items
        }
    }
}
