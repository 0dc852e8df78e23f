/*
 * Rx predicate that passes only ResolvedLicense.Locked, so a stream reacts solely to a locked
 * result.
 */
package air.stellio.player

import air.stellio.player.Datas.enums.ResolvedLicense
import io.reactivex.functions.Predicate

object LockedLicenseFilter : Predicate<ResolvedLicense> {

    override fun test(it: ResolvedLicense) = it == ResolvedLicense.Locked
}
