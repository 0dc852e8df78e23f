/*
 * Hides the download percentage views and the progress bar once the download ends, whether it
 * completed or failed.
 */
package air.stellio.player.Activities

import android.view.View
import io.reactivex.functions.Action

/**
 * From StartDownloadFunction
 */
class HideProgressAction(private val outer: StartDownloadFunction) : Action {

    override fun run() {
        // Skips the work if this recycled holder now shows another position, or if the activity is
        // already destroyed.
        if (outer.holder.itemView.tag as Int? == outer.position) {
            if (!outer.storeAdapter.storeActivity.isDestroyed) {
                outer.holder.downloadLeft.visibility = View.GONE
                outer.holder.downloadRight.visibility = View.GONE
                outer.setProgressBarVisibility(false)
            }
        }
    }
}
