/*
 * Handles a tap on a row's install button. Items in the category with id "themes" start the in-app
 * download through downloadState. Any other item, including one with no category, opens its
 * download URL in a view intent, and nothing happens without a URL.
 */
package air.stellio.player.Activities

import air.stellio.player.Utils.IntentUtils
import android.content.ActivityNotFoundException
import android.view.View

/**
 * From StoreButtonStateBinder
 */
class StoreItemClickListener(private val outer: StoreButtonStateBinder,
        private val downloadState: (() -> Unit) -> Unit,
        private val onItemInstalledAndAvailable: () -> Unit)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        val category = outer.category
        if (category?.id == "themes") {
            downloadState(onItemInstalledAndAvailable)
        } else if (!outer.item.downloadUrl.isNullOrEmpty()) {
            try {
                outer.storeAdapter.storeActivity.startActivity(IntentUtils.buildViewIntent(outer.item.downloadUrl!!))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }

        }
    }
}
