/*
 * Finds a store entry by id, ignoring case, and either opens its detail screen or scrolls to it
 * and clicks its row. With apply set, an item that is already the current theme is left alone;
 * otherwise the list scrolls to the item's index and ScrollAndClickFunction clicks the row. A paid
 * item with no themeStates entry stores that scroll in priceCallback instead of running it.
 * Without apply, StoreEntryActivity opens for a result with request code 270.
 */
package air.stellio.player.Activities

import air.stellio.player.Helpers.AppLogger

import android.content.Intent

class OpenThemeItemFunction(
    private val activity: StoreActivity,
    private val name: String,
    private val apply: Boolean,
    private val click: ScrollAndClickFunction,
    private val code: String?
) : () -> Unit {

    override fun invoke() {
        openThemeItem()
    }

    fun openThemeItem() {
        // storeData must already be loaded or the !! throws; an unknown name leaves item null, so
        // nothing happens.
        val item =
            activity.storeData!!.entries.firstOrNull {
                it.id.equals(
                    name,
                    ignoreCase = true
                )
            }
        AppLogger.logDebug(
            "open theme found item = $item, appliedRightNow = ${item?.isCurrentTheme}"
        )
        item?.let { actualItem ->
            if (!apply || !actualItem.isCurrentTheme) {
                if (apply) {
                    fun whenPurchaseDataLoaded() {
                        activity.storeData!!.entries.indexOf(actualItem).let {
                            activity.recyclerView.scrollToPosition(it)
                            click.scrollAndClick(it)
                        }
                    }

                    if (actualItem.type == "paid") {
                        if (activity.themeStates[actualItem.id] != null) {
                            whenPurchaseDataLoaded()
                        } else {
                            activity.priceCallback = ::whenPurchaseDataLoaded
                        }
                    } else
                        whenPurchaseDataLoaded()
                } else
                    activity.startActivityForResult(
                        Intent(
                            activity,
                            StoreEntryActivity::class.java
                        )
                            .putExtra("icon", actualItem)
                            .also {
                                // The code extra is added only for an unpurchased paid item, and
                                // only when the code is longer than 10 characters.
                                if (code != null && code.length > 10 && actualItem.type == "paid" && !actualItem.isPurchased)
                                    it.putExtra("code", code)
                            }, 270
                    )
            }
        }
    }
}
