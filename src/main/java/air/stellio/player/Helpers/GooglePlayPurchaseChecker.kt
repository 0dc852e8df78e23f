/*
 * Tracks which in-app products the user owns through the Checkout billing library, keeps the
 * persisted license and theme sku preferences in step with the store, and reports the differences
 * as single-shot LiveData events. The companion reads and writes those preferences, and
 * createChecker uses them to seed the tracked sku map that an instance later reconciles. Each
 * instance follows its activity's lifecycle: init starts checkout and builds the inventory,
 * ON_START runs check(), ON_STOP cancels a pending load, and ON_DESTROY stops checkout and
 * disposes subscriptions. check() compares each tracked sku with the loaded purchases, updates the
 * map in place and posts events. The store dialog and purchase screen helpers send the user to a
 * buy flow.
 */
package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.BaseOrientationActivity
import air.stellio.player.Activities.BuyActivity
import air.stellio.player.Activities.StoreActivity
import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Dialogs.StoreDialog
import air.stellio.player.Helpers.Analytics.AnalyticManager
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Helpers.securePreferences as secureSharedPreferences
import air.stellio.player.isPromoUnlocked

import android.content.Intent

import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.greenrobot.eventbus.EventBus
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.RequestListener
import org.solovyev.android.checkout.Sku
import org.solovyev.android.checkout.Inventory

/**
 * The skus map holds each tracked sku and its last known purchased state. check(), trackSku and
 * untrackSku all change it in place, so a map passed in by the caller sees those changes too.
 */
class GooglePlayPurchaseChecker(
    activity: BaseOrientationActivity,
    private var pendingPurchaseListener: RequestListener<Purchase>?,
    val skus: MutableMap<String, Boolean>
) : LifecycleObserver {

    /**
     * The weak reference does not keep the activity reachable by itself; activeActivity also
     * filters out an activity that is finishing.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Holds subscriptions made by observeSkuPurchase until destroy() disposes them.
     */
    private val disposables = CompositeDisposable()
    /**
     * Only the first showStoreDialog call on an instance looks for an existing StoreDialog by tag;
     * later calls always build a new dialog.
     */
    private var isFirstStoreLookup = true

    /**
     * These four events are posted from check() with postValue, so the inventory callback may run
     * on any thread.
     */
    val revokedSkus = SingleEventLiveData<List<String>>()
    val newPurchases = SingleEventLiveData<List<Pair<String, Sku.Price?>>>()
    val licenseEffect = SingleEventLiveData<Unit>()
    val purchaseDetailsEvent = SingleEventLiveData<Sku.Price?>()

    /**
     * Set when a store dialog is requested and cleared only in that dialog's confirm or cancel
     * callback, so a dialog that is never answered blocks further ones.
     */
    private var isStoreShowing = false


    // Billing & in-app purchases support
    private val checkout: ActivityCheckout
    /**
     * Created once in init from checkout and shared by check(), stop() and queryProducts().
     */
    private val inventory: Inventory

    /**
     * Read-only view over one inventory load; every lookup uses the "inapp" product type.
     */
    class ProductsSnapshot(private val products: Inventory.Products) {
        fun getPurchaseDetails(sku: String?): Sku.Price? {
            // A null sku, or a sku missing from the loaded details, gives null.
            return sku?.let { products.get("inapp").getSku(it)?.detailedPrice }
        }

        fun isSkuOwned(sku: String): Boolean {
            // Skus enabled by the store test count as owned whatever the store reports.
            return if (Companion.nboTestSkus.contains(sku)) {
                true
            } else {
                val inapp = products.get("inapp")
                inapp.isPurchasedWithFull(sku)
            }
        }
    }

    /**
     * Turns a single inventory load into one emission followed by completion, so each subscription
     * to queryProducts yields at most one snapshot.
     */
    inner class ProductsEmitterCallback(private val emitter: ObservableEmitter<ProductsSnapshot>) : Inventory.Callback {
        override fun onLoaded(products: Inventory.Products) {
            emitter.onNext(ProductsSnapshot(products))
            emitter.onComplete()
        }

    }

    /**
     * Error handler for observeSkuPurchase, so a failed load is logged instead of crashing the
     * subscriber.
     */
    object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            AppLogger.logException("Error during load product from google play", throwable)
        }
    }

    /**
     * Null when the activity has been collected or is finishing, and callers then do nothing.
     */
    private val activeActivity: BaseOrientationActivity?
        get() = activityRef.get()?.takeIf { !it.isFinishing }

    /**
     * Posted with a 1000 ms delay by onLicenseResult for a nonzero result: it resets the app
     * theme, then broadcasts theme_applied on the EventBus.
     */
    inner class ThemeAppliedRunnable : Runnable {
        override fun run() {
            App.instance.resetTheme()
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))
        }
    }

    inner class ShowStoreDialogRunnable(
        private val ref: Ref.ObjectRef<StoreDialog?>,
        private val activity: BaseOrientationActivity
    ) : Runnable {
        override fun run() {
            // The ref must hold a dialog before run() executes; showStoreDialog fills it before
            // posting.
            ref.element!!.showDialog(activity.supportFragmentManager, "StoreDialog")
        }
    }

    companion object {
        /**
         * One Billing object shared by every checker, built on first access with the application
         * instance.
         */
        private val billing: Billing by lazy { Billing(App.instance, BillingKeyProvider()) }

        /**
         * The stored value is a ResolvedLicense ordinal written by savePlayerLicense and read back
         * by index; with no value saved, it reads as Locked.
         */
        val playerLicense: ResolvedLicense
            get() = ResolvedLicense.values()[
                App.pref.getInt("is_player_purchased-2", ResolvedLicense.Locked.ordinal)
            ]

        val hasSavedCode: Boolean
            get() {
                // True when either the saved code or the bind value is a non-empty string.
                val usedCode = secureSharedPreferences.get("code")
                val bindValue = secureSharedPreferences.get("bind")
                return !usedCode.isNullOrEmpty() || !bindValue.isNullOrEmpty()
            }

        // Skus that count as purchased while the store test is active and inside its time bounds
        private val nboTestSkus: List<String>
            get() {
                // Rebuilt on every access. The list stays empty unless the test flag is on and
                // start <= now < end; with start 1000 and end 2000, now 1500 is inside and now
                // 2000 is not. A missing end time reads as 0, so the range is never met.
                val skus = arrayListOf<String>()
                with(App.pref) {
                    val isTestEnabled = getBoolean("play_nbo_test_active", false)
                    val now = System.currentTimeMillis()
                    val isInDatetimeRange =
                        isTestEnabled && getLong(
                            "play_nbo_test_bound_start_time",
                            0
                        ) <= now && getLong("play_nbo_test_bound_end_time", 0) > now
                    if (isInDatetimeRange) {
                        if (getBoolean("play_nbo_test_premium_enabled", false))
                            skus.add("stellio_premium")
                        if (getBoolean("play_nbo_test_thegrand_enabled", false))
                            skus.add("stellio_theme_the_grand")
                        if (getBoolean("play_nbo_test_exoblur_enabled", false))
                            skus.add("stellio_theme_exo_blur")
                        if (getBoolean("play_nbo_test_flat_enabled", false))
                            skus.add("stellio_theme_flat")
                    }
                }
                AppLogger.logError("#Billing test: skus = $skus")
                return skus
            }


        val currentThemePackage: String?
            get() = App.pref.getString("cur_theme_package_1", null)

        val currentThemeSku: String?
            get() = App.pref.getString("current_theme_sku", null)

        /**
         * Returns null for a null package. Otherwise it is true only when the secure
         * dialog_license value equals "ok" and the package name itself is not unlocked by code.
         */
        fun isThemeSkuAvailable(themePackage: String?): Boolean? {
            return themePackage?.let {
                secureSharedPreferences.get("dialog_license") == "ok" &&
                    !isSkuUnlockedByCode(themePackage)
            }
        }

        fun createChecker(
            activity: BaseOrientationActivity,
            listener: RequestListener<Purchase>? = null,
            needToCheckLicenseInMainActivity: Boolean = false
        ): GooglePlayPurchaseChecker {
            // Seeds the tracked map: the current theme sku as owned when its package qualifies,
            // then both license skus when a license check is requested and a license is already
            // resolved. With a stored AllInclusive the map gets all_inclusive=true and
            // premium=false, so needsLicenseCheck() is false and check() will run.
            val map = mutableMapOf<String, Boolean>()
            val themePackage = Companion.currentThemePackage
            val sku = Companion.currentThemeSku
            if (themePackage != null && sku != null && isThemeSkuAvailable(themePackage) == true) {
                map.put(sku, true)
            }
            if (needToCheckLicenseInMainActivity && App.instance.resolvedLicense != null) {
                map.put(
                    "stellio_all_inclusive",
                    Companion.playerLicense == ResolvedLicense.AllInclusive
                )
                map.put(
                    "stellio_premium",
                    Companion.playerLicense == ResolvedLicense.Unlocked
                )
            }
            return GooglePlayPurchaseChecker(activity, listener, map)
        }

        /**
         * A sku counts as unlocked by code when its key entry equals "ok" or its bind entry is
         * non-empty; a null sku is never unlocked.
         */
        fun isSkuUnlockedByCode(sku: String?): Boolean {
            sku?.let {
                val keyStatus = secureSharedPreferences.get(sku + AbsMainActivity.keySuffix)
                val bindValue =
                    secureSharedPreferences.get(sku + AbsMainActivity.bindSuffix)
                return keyStatus == "ok" || !bindValue.isNullOrEmpty()
            }
            return false
        }

        /**
         * Maps the three short theme names to their skus; any other input, including a full sku
         * string, gives null.
         */
        fun themeNameToSku(themeName: String) = when (themeName) {
            "exoblur" -> "stellio_theme_exo_blur"
            "flat" -> "stellio_theme_flat"
            "thegrand" -> "stellio_theme_the_grand"
            else -> null
        }

        fun saveThemeSku(themeSku: String?) {
            AppLogger.logError("#Billing saveThemeSku: $themeSku")
            App.pref.edit {
                // A null sku removes the key instead of storing null.
                if (themeSku == null) {
                    remove("current_theme_sku")
                } else {
                    putString("current_theme_sku", themeSku)
                }
            }
        }

        fun savePlayerLicense(playerLicense: ResolvedLicense) {
            AppLogger.logError("#Billing savePlayerPurchased: $playerLicense")
            App.pref.edit {
                putInt("is_player_purchased-2", playerLicense.ordinal)
            }
        }

        fun openPurchaseScreen(activity: BaseOrientationActivity, type: Int, themePackage: String?) {
            val intent: Intent?
            intent = if (type == 0 || themePackage == "io.stellio.player.skin.redline" || themePackage == "io.stellio.player.skin.jblack") {
                Intent(activity, BuyActivity::class.java)
                    .putExtra("source", AnalyticManager.dialogView)
            } else {
                val theme = when (themePackage) {
                    "io.stellio.player.skin.thegrand" -> "thegrand"
                    "io.stellio.player.skin.exoblur" -> "exoblur"
                    else -> null
                }
                if (theme != null) {
                    // Inside StoreActivity the theme opens in place, with no new activity.
                    if (activity is StoreActivity) {
                        activity.openThemeAfterLoad(theme, null, false)
                        return
                    } else {
                        Intent(activity, StoreActivity::class.java)
                            .putExtra("theme_name", theme)
                            .putExtra("theme_apply", false)
                    }
                } else {
                    null
                }
            }
            intent?.let {
                activity.startActivity(it)
            }
        }
    }

    init {
        AppLogger.logError(
            "#Billing init: skus = $skus, currentThemeSku = ${Companion.currentThemeSku}, " +
                "isPremiumInAppPurchased = ${Companion.playerLicense}"
        )

        // The order matters: checkout must be started before makeInventory(), and the purchase
        // flow is created only when a listener was supplied.
        checkout = Checkout.forActivity(activity, billing)
        checkout.start()
        inventory = checkout.makeInventory()
        pendingPurchaseListener?.let {
            checkout.createPurchaseFlow(it)
        }
        // Registered last so that lifecycle callbacks reach a fully built instance; if the
        // activity is already started, AndroidX delivers ON_START right away and check() runs
        // during construction.
        activity.lifecycle.addObserver(this)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        val checkoutInstance = inventory
        // Cancels only an unfinished load, so a stop with nothing pending has no effect.
        if (checkoutInstance.isLoading()) {
            checkoutInstance.cancel()
        }
    }

    fun needsLicenseCheck(): Boolean {
        AppLogger.logDebug("#Billing: needToCheckLicenseInMainActivity skus = $skus")
        // True when neither license sku is tracked; check() returns early in that case.
        return !skus.containsKey("stellio_premium") && !skus.containsKey("stellio_all_inclusive")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun check() {
        val checkoutInstance = inventory
        // Runs only while premium or all-inclusive is tracked, and not while inventory.isLoading() is
        // true.
        if (checkoutInstance.isLoading() || needsLicenseCheck()) return
        // Exceptions thrown while starting the load are logged and the check is dropped until the
        // next ON_START.
        try {
            // Requests owned purchases plus price details for every tracked sku in one inventory
            // load.
            checkoutInstance.load(Inventory.Request
                .create().apply {
                    loadPurchases("inapp")
                    loadSkus("inapp", skus.keys.toList())
                },
                object : Inventory.Callback {
                    override fun onLoaded(products: Inventory.Products) {
                        val securePreferences = SecurePreferences(App.instance)
                        val skusNboTest = Companion.nboTestSkus
                        val inapp = products.get("inapp")
                        var activatedPlayer: ResolvedLicense? = null
                        val revokedSkus = mutableListOf<String>()
                        val newPurchases = mutableListOf<Pair<String, Sku.Price?>>()
                        var purchaseDetails: Sku.Price? = null
                        // Sync the tracked states with the inventory, stopping at an owned all-inclusive sku
                        trackingSkus@ for ((currentSku, purchased) in this@GooglePlayPurchaseChecker.skus) {
                            val isNboTested = skusNboTest.contains(currentSku)
                            val realPurchased = if (isNboTested) true else inapp.isPurchasedWithFull(
                                currentSku
                            )
                            // Only entries whose stored state differs from the store are synced;
                            // an unchanged entry is skipped, apart from the break for an owned
                            // all-inclusive.
                            if (realPurchased != purchased || isNboTested && !purchased) {
                                this@GooglePlayPurchaseChecker.skus[currentSku] = realPurchased
                                // An all-inclusive that is not owned records its price unless a
                                // code is saved; an owned one sets AllInclusive and skips the rest
                                // of the branch.
                                if (currentSku == "stellio_all_inclusive") {
                                    if (!realPurchased) {
                                        if (!hasSavedCode)
                                            purchaseDetails = inapp.getSku(currentSku)?.detailedPrice
                                    } else {
                                        activatedPlayer = ResolvedLicense.AllInclusive
                                        continue@trackingSkus
                                    }
                                } else if (currentSku == "stellio_premium") {
                                    // With a saved code, a premium change only updates the map and
                                    // leaves the license alone.
                                    if (hasSavedCode)
                                        continue@trackingSkus
                                    if (realPurchased) {
                                        // Premium never downgrades an AllInclusive already found
                                        // in this pass.
                                        if (activatedPlayer != ResolvedLicense.AllInclusive)
                                            activatedPlayer = ResolvedLicense.Unlocked
                                        continue@trackingSkus
                                    } else
                                        purchaseDetails = inapp.getSku(currentSku)?.detailedPrice
                                } else if (!isSkuUnlockedByCode(themeNameToSku(currentSku))) {
                                    if (!realPurchased) {
                                        newPurchases.add(Pair(currentSku, inapp.getSku(currentSku)?.detailedPrice))
                                    } else {
                                        revokedSkus += currentSku
                                    }
                                }
                            } else if (realPurchased && currentSku == "stellio_all_inclusive") {
                                // Ends the loop when all-inclusive is owned and already recorded.
                                // Entries after it in map order are not reconciled; with
                                // createChecker's order (theme, all_inclusive, premium), premium
                                // keeps its old value.
                                break
                            }
                        }
                        if (revokedSkus.isNotEmpty()) {
                            this@GooglePlayPurchaseChecker.revokedSkus
                                .postValue(revokedSkus)
                        }

                        AppLogger.logDebug("#Billing: activatedPlayer = $activatedPlayer, skus = $skus")

                        // Any license found this pass is announced and then persisted.
                        activatedPlayer?.let {
                            licenseEffect.postValue(Unit)
                            savePlayerLicense(
                                it
                            )
                        }

                        if (newPurchases.isNotEmpty()) {
                            this@GooglePlayPurchaseChecker.newPurchases
                                .postValue(newPurchases)
                        }

                        // A missing license sku with a known price posts the price and locks the
                        // stored license, unless the current theme sku is among newPurchases or
                        // the promo unlock is set.
                        if (newPurchases.firstOrNull { it.first == Companion.currentThemeSku } == null
                            && purchaseDetails != null
                            && !securePreferences.isPromoUnlocked
                        ) {
                            purchaseDetailsEvent.postValue(purchaseDetails)
                            savePlayerLicense(ResolvedLicense.Locked)
                        }
                        AppLogger.logError(
                            "#Billing check: skus = $skus"
                        )
                    }
                }
            )
        } catch (ex: Exception) {
            AppLogger.logException("Error during load products", ex)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        AppLogger.logError("#Billing destroy: hashcode = ${hashCode()}")
        // The observer is removed only while the activity is still active; then any load is
        // cancelled, checkout is stopped, the listener is dropped and subscriptions are disposed.
        activeActivity?.lifecycle?.apply { removeObserver(this@GooglePlayPurchaseChecker) }
        stop()
        checkout.stop()
        pendingPurchaseListener = null
        if (!disposables.isDisposed) disposables.dispose()
    }

    private fun onLicenseResult(licenseResultCode: Int) {
        // 0 marks the app license Locked and broadcasts license_resolved; any other code schedules
        // ThemeAppliedRunnable after 1000 ms.
        if (licenseResultCode == 0) {
            App.instance.resolvedLicense = ResolvedLicense.Locked
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.license_resolved"))
        } else {
            App.handler.postDelayed(ThemeAppliedRunnable(), 1000)
        }
    }

    fun trackSku(sku: String, purchased: Boolean) {
        // Overwrites any earlier state; for the two license skus the stored license is saved at
        // once, and losing either one saves Locked.
        skus[sku] = purchased
        AppLogger.logError(
            "#Billing trackingSku: $sku, $purchased, skus = $skus"
        )
        if (sku == "stellio_premium") {
            savePlayerLicense(if (purchased) ResolvedLicense.Unlocked else ResolvedLicense.Locked)
        } else if (sku == "stellio_all_inclusive") {
            savePlayerLicense(if (purchased) ResolvedLicense.AllInclusive else ResolvedLicense.Locked)
        }
    }

    fun untrackSku(sku: String) {
        // Removing either license sku also saves Locked, even if the other one is still tracked as
        // owned.
        skus.remove(sku)
        AppLogger.logError("#Billing untrackingSku: $sku, skus = $skus")
        if (sku == "stellio_premium" || sku == "stellio_all_inclusive") {
            savePlayerLicense(ResolvedLicense.Locked)
        }
    }

    fun notifyUnlockedSku(sku: String) {
        with(skus) {
            // Acts only on a sku tracked as not purchased; untracked or owned skus are ignored. A
            // license sku gives result 0, and the current theme sku gives 1.
            if (this[sku] == false) {
                when (sku) {
                    "stellio_premium", "stellio_all_inclusive" -> {
                        onLicenseResult(0)
                    }
                    currentThemeSku -> {
                        onLicenseResult(1)
                    }
                }
            }
        }
    }

    /**
     * Cold observable: each subscription starts its own inventory load. The parameter hides the
     * skus field, and all-inclusive is always added to the requested list.
     */
    fun queryProducts(skus: List<String>): Observable<ProductsSnapshot> {
        return Observable.create(
            object : ObservableOnSubscribe<ProductsSnapshot> {
                override fun subscribe(emitter: ObservableEmitter<ProductsSnapshot>) {
                    val checkoutInstance = inventory
                    try {
                        checkoutInstance.load(Inventory.Request
                            .create().apply {
                                loadPurchases("inapp")
                                loadSkus("inapp", listOf("stellio_all_inclusive", *skus.toTypedArray()))
                            },
                            ProductsEmitterCallback(emitter)
                        )
                    } catch (ex: Exception) {
                        // Load failures reach the subscriber as onError rather than being thrown.
                        emitter.onError(ex)
                    }
                }
            }
        )
    }

    fun observeSkuPurchase(sku: String, callback: (ProductsSnapshot) -> Unit) {
        // Does nothing without an active activity; the subscription ends at that activity's
        // ON_DESTROY and is also kept in disposables.
        activeActivity?.let {
            val disposableQueryProducts: Disposable =
                queryProducts(listOf(sku))
                    .bindUntilEvent(it, Lifecycle.Event.ON_DESTROY)
                    .subscribe(
                        callback,
                        ErrorLogger
                    )
            disposables.add(disposableQueryProducts)
        }

    }

    fun purchaseSku(sku: String) {
        // Waits for billing to be ready, then runs the purchase through the checkout's purchase
        // flow, which reports to the listener given at construction.
        checkout.whenReady(
            object : Checkout.EmptyListener() {
                override fun onReady(requests: BillingRequests) {
                    requests.purchase(
                        "inapp", sku, null, checkout.purchaseFlow
                    )
                }
            }
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards activity results to checkout, which completes a pending purchase flow from
        // them.
        checkout.onActivityResult(requestCode, resultCode, data)
    }

    fun showStoreDialog(type: Int) {
        activeActivity?.let { activity ->
            if (isStoreShowing) return
            // Checked again inside the lock so that two concurrent callers cannot both claim the
            // dialog.
            synchronized(this) {
                if (isStoreShowing) return
                else isStoreShowing = true
            }
            val packageName = currentThemePackage
            var storeDialog: StoreDialog?
            val ref = {
                val body = if (type == 0) {
                    ResourcesHelper.getString(
                        R.string.play_nbo_dialog_store_subtitle_premium
                    )
                } else {
                    // Uses the last dotted segment of the package, capitalized, so
                    // "io.stellio.player.skin.thegrand" becomes "Thegrand"; a null package gives a
                    // null name.
                    val name = packageName?.substring(packageName.lastIndexOf('.') + 1)?.capitalize()
                    String.format(
                        ResourcesHelper.getString(R.string.play_nbo_dialog_store_subtitle_theme),
                        name
                    )
                }
                StoreDialog.newInstance(R.string.play_nbo_dialog_store_button, body)
            }
            storeDialog = null
            // Reuses a StoreDialog already held by the fragment manager under the same tag instead
            // of showing a second one.
            if (isFirstStoreLookup) {
                isFirstStoreLookup = false
                val fragment = activity.supportFragmentManager?.findFragmentByTag(
                    "StoreDialog"
                ) as? StoreDialog
                if (fragment != null) {
                    storeDialog = fragment
                }
            }
            if (storeDialog == null) {
                // A new dialog is shown through the handler, while its callbacks below are
                // attached right away.
                storeDialog = ref()
                App.handler.post(ShowStoreDialogRunnable(Ref.ObjectRef<StoreDialog?>().apply {
                    element = storeDialog
                }, activity))
            }
            // Confirming opens the purchase screen and cancelling reports the type to
            // onLicenseResult; both clear isStoreShowing.
            storeDialog!!.setCallback {
                openPurchaseScreen(activity, type, packageName)
                isStoreShowing = false
            }
            storeDialog.cancelCallback = {
                onLicenseResult(type)
                isStoreShowing = false
            }
        }
    }
}
