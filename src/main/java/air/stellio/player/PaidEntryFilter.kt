/*
 * Rx predicate that keeps only store entries whose type is exactly "paid". The match is
 * case-sensitive.
 */
package air.stellio.player

import air.stellio.player.Apis.models.StoreEntryData
import io.reactivex.functions.Predicate

object PaidEntryFilter : Predicate<StoreEntryData> {

    override fun test(it: StoreEntryData) = it.type == "paid"
}
