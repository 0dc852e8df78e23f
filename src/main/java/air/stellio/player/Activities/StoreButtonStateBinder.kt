/*
 * Returns a row's install button to its active look and wires its tap handler. The caller sets the
 * label first; invoke only sets the background, visibility and text color. It then hands both
 * callbacks to a new StoreItemClickListener, which decides on each tap whether downloadState runs.
 */
package air.stellio.player.Activities

import air.stellio.player.Apis.models.Category
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.R
import air.stellio.player.Utils.getColorCompat
import android.view.View

/**
 * From onBindViewHolder
 */
class StoreButtonStateBinder(val storeAdapter: StoreActivity.StoreAdapter, val holder: StoreActivity.ViewHolder, val category: Category?, val item: StoreEntryData)
    : (((() -> Unit) -> Unit), () -> Unit) -> Unit {

    override fun invoke(downloadState: ((() -> Unit) -> Unit), onItemInstalledAndAvailable: () -> Unit) {
        holder.textInstall.setBackgroundResource(R.drawable.store_install_bg)
        holder.textInstall.visibility = View.VISIBLE
        holder.textInstall.setTextColor(storeAdapter.storeActivity.getColorCompat(R.color.store_button_buy_text))
        holder.textInstall.setOnClickListener(
                StoreItemClickListener(
                        this,
                        downloadState,
                        onItemInstalledAndAvailable
                )
        )
    }
}
