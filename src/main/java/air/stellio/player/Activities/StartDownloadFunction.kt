package air.stellio.player.Activities

import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.R
import air.stellio.player.Utils.ResourceUtils
import android.view.View

/**
 * Starts the APK download for one store item and drives that row's progress views and button.
 */
class StartDownloadFunction(val storeAdapter: StoreActivity.StoreAdapter,
        val holder: StoreActivity.StoreViewHolder,
        val setProgressBarVisibility: ProgressVisibilitySetter,
        val item: StoreEntryData,
        val position: Int,
        val canInstallState: StoreButtonStateBinder)
    : (() -> Unit) -> Unit {

    override fun invoke(onItemInstalledAndAvailable: () -> Unit) {
        holder.textProgressLeft.visibility = View.VISIBLE
        holder.textProgressRight.visibility = View.VISIBLE
        setProgressBarVisibility(true)
        // Every attempt restarts the display from 0%.
        holder.textProgressLeft.text = "0%"
        holder.progressBar.progress = 0
        holder.textInstall.setBackgroundDrawable(
                createButtonBackground(
                        ResourceUtils.getColor(storeAdapter.storeActivity, R.color.store_button_inactive_bg),
                        storeAdapter.storeActivity.resources.getDimension(R.dimen.store_bg_corner_radius)
                ))
        holder.textInstall.setText(R.string.store_loading)
        holder.textInstall.setTextColor(
                ResourceUtils.getColor(storeAdapter.storeActivity, R.color.store_button_inactive_text)
        )
        // Clearing the listener blocks a second download while this one runs; the error path
        // rebinds it.
        holder.textInstall.setOnClickListener(null)

        val apkDownload = storeAdapter.storeActivity.downloadApk(item)
        // Read before subscribing, so completion uses the SKU count from download start.
        val hasMultiple = storeAdapter.storeActivity.purchasedSkus.size > 1
        apkDownload
                .b(HideProgressAction(this))
                .subscribe(
                        ProgressUpdateConsumer(this),
                        DownloadErrorConsumer(this, onItemInstalledAndAvailable),
                        InstallCompleteAction(this, onItemInstalledAndAvailable, hasMultiple)
                )
    }
}
