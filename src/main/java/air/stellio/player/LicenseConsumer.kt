/*
 * Wraps a Kotlin callback as an Rx Consumer and passes each resolved license to it unchanged.
 */
package air.stellio.player

import air.stellio.player.Datas.enums.ResolvedLicense
import io.reactivex.functions.Consumer

class LicenseConsumer(private val callback: (ResolvedLicense) -> Unit) : Consumer<ResolvedLicense> {

    override fun accept(license: ResolvedLicense) = callback(license)
}
