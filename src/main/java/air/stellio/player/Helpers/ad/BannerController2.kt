/*
 * Abstract base that only stores an activity, a banner id and the failure and loaded callbacks.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.AbsMainActivity

abstract class BannerController2(
    val activity: AbsMainActivity,
    val bannerId: String,
    val onFailedToLoad: ((Any?) -> Unit),
    val onAdLoaded: ((Int) -> Unit)
) : BaseAdController() {

}
