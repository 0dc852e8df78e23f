/*
 * Immutable holder for one ad entry's texts and priority, with optional activity class, link, icon
 * and color resource.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.Activities.BaseOrientationActivity

class AdContent(
    val title: String,
    val subtitle: String,
    val callToAction: String,
    val priority: Int,
    val activityClass: Class<out BaseOrientationActivity>? = null,
    val link: String? = null,
    val iconResId: Int? = null,
    val colorResId: Int? = null
)
