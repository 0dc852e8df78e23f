package air.stellio.player.Activities

import air.stellio.player.Apis.models.Price
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Apis.models.getPriceAndAddSaleIfNeed
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

/**
 * Works out whether each paid entry is owned. A key stored for the entry owns it; else the key
 * app's licence (for entries with a trusted key app checker); else Google Play. onPurchased gets
 * the entry and whether Google Play owns it; onNotPurchased gets the entry and its Google Play
 * price, null when Google Play gave none.
 */
fun loadStoreEntries(
        activity: StoreActivity,
        licenseCheckers: List<ThemeLicenseChecker>,
        inAppIds: List<String>,
        entries: List<StoreEntryData>,
        onPurchased: (StoreEntryData, Boolean) -> Unit,
        onNotPurchased: (StoreEntryData, Price?) -> Unit,
        purchaseChecker: GooglePlayPurchaseChecker
) {
    val paid = entries.filter { it.type == "paid" }
    val toQuery = ArrayList<StoreEntryData>()
    for (entry in paid) {
        val licenseChecker = licenseCheckers.firstOrNull { it.theme == entry }
        when {
            entry.isPurchased -> onPurchased(entry, false)
            licenseChecker != null -> {
                licenseChecker.setCallbacks({ onPurchased(entry, false) }, { queryGooglePlay(activity, listOf(entry), inAppIds, onPurchased, onNotPurchased, purchaseChecker) })
                licenseChecker.checkLicense()
            }
            else -> toQuery.add(entry)
        }
    }
    queryGooglePlay(activity, toQuery, inAppIds, onPurchased, onNotPurchased, purchaseChecker)
}

private fun queryGooglePlay(
        activity: StoreActivity,
        entries: List<StoreEntryData>,
        inAppIds: List<String>,
        onPurchased: (StoreEntryData, Boolean) -> Unit,
        onNotPurchased: (StoreEntryData, Price?) -> Unit,
        purchaseChecker: GooglePlayPurchaseChecker
) {
    if (entries.isEmpty()) return
    purchaseChecker.queryProducts(inAppIds)
            .subscribeOn(AndroidSchedulers.mainThread()) // Checkout.whenReady asserts the main thread
            .bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)
            .subscribe({ products ->
                for (entry in entries) {
                    val sku = entry.inAppId
                    if (sku != null && products.isSkuOwned(sku)) {
                        onPurchased(entry, true)
                    } else {
                        onNotPurchased(entry, products.getPurchaseDetails(sku)?.getPriceAndAddSaleIfNeed(entry.googlePrices))
                    }
                }
            }, { error ->
                // Without Google Play billing nothing is owned through it.
                AppLogger.logException("store: purchases not loaded", error)
                entries.forEach { onNotPurchased(it, null) }
            })
}
