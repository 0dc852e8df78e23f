/*
 * Two banner helpers: one picks an AdSize from orientation and screen height, and the other builds
 * a close icon that opens the purchase screen.
 */
package air.stellio.player.Helpers.ad

import air.stellio.player.Activities.BuyActivity
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.google.android.gms.ads.AdSize

/**
 * Landscape always gets SMART_BANNER. Portrait picks by screen height in dp: 850 and up, then 700
 * to 849, otherwise BANNER. For example, 780dp gives FULL_BANNER.
 */
fun Context.getDefaultAdSize(): AdSize {
    if (ResourcesHelper.isLandscape) {
        return AdSize.SMART_BANNER
    }
    val screenHeightDp = resources.configuration.screenHeightDp
    return when {
        screenHeightDp >= 850 -> AdSize.LARGE_BANNER
        screenHeightDp >= 700 -> AdSize.FULL_BANNER
        else -> AdSize.BANNER
    }
}

fun Activity.createCloseImage(): ImageView {
    return ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageResource(R.drawable.ic_close_banner)
        // Padding goes only on the left and bottom, 15dp each, which enlarges the tap area toward
        // the banner because callers align the icon to the right.
        setPadding(ResourcesHelper.dpToPx(15), 0, 0, ResourcesHelper.dpToPx(15))
        setOnClickListener {
            // The "source" extra tells the purchase screen that it was opened from the banner
            // close icon.
            startActivity(
                Intent(
                    this@createCloseImage,
                    BuyActivity::class.java
                ).putExtra("source", "banner_ic_close")
            )
        }
    }
}
