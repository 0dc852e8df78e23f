/*
 * Starts an APK download for one store row and drives that row's UI from it. invoke resets the
 * progress views to 0%, greys out the install button, then subscribes to the download stream:
 * progress values go to ProgressUpdateConsumer, a failure to DownloadErrorConsumer and completion
 * to InstallCompleteAction, while HideProgressAction runs after either end. The helper classes
 * read holder, position, storeAdapter and canInstallState back through this object.
 */
package air.stellio.player.Activities

import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.R
import air.stellio.player.Utils.getColorCompat
import air.stellio.player.Utils.applyCornerRadius
import android.graphics.drawable.ColorDrawable
import android.view.View

class StartDownloadFunction(val storeAdapter: StoreActivity.StoreAdapter,
        val holder: StoreActivity.ViewHolder,
        val setProgressBarVisibility: ProgressVisibilitySetter,
        val item: StoreEntryData,
        val position: Int,
        val canInstallState: StoreButtonStateBinder)
    : (() -> Unit) -> Unit {

    override fun invoke(onItemInstalledAndAvailable: () -> Unit) {
        holder.downloadLeft.visibility = View.VISIBLE
        holder.downloadRight.visibility = View.VISIBLE
        setProgressBarVisibility(true)
        holder.downloadLeft.text = "0%"
        holder.progressBar.progress = 0
        // Removing the click listener here keeps a second tap from starting another download while
        // this one runs.
        showInactiveInstallButton(storeAdapter, holder, R.string.store_loading)

        val apkDownload = storeAdapter.storeActivity.downloadApk(item)
        // Counted before subscribing, so InstallCompleteAction sees the SKU count from when the
        // download started.
        val hasMultiple = storeAdapter.storeActivity.purchasedSkus.size > 1
        apkDownload
                .doFinally(HideProgressAction(this))
                .subscribe(
                        ProgressUpdateConsumer(this),
                        DownloadErrorConsumer(this, onItemInstalledAndAvailable),
                        InstallCompleteAction(this, onItemInstalledAndAvailable, hasMultiple)
                )
    }
}

/**
 * Greys the row's install button, shows [textRes] on it and clears its click listener.
 */
internal fun showInactiveInstallButton(storeAdapter: StoreActivity.StoreAdapter,
        holder: StoreActivity.ViewHolder,
        textRes: Int) {
    holder.textInstall.setBackgroundDrawable(
            applyCornerRadius(
                    ColorDrawable(storeAdapter.storeActivity.getColorCompat(R.color.store_button_inactive_bg)),
                    storeAdapter.storeActivity.resources.getDimension(R.dimen.store_bg_corner_radius).toInt(),
                    storeAdapter.storeActivity.resources
            ))
    holder.textInstall.setText(textRes)
    holder.textInstall.setTextColor(
            storeAdapter.storeActivity.getColorCompat(R.color.store_button_inactive_text)
    )
    // With the listener removed, taps do nothing until canInstallState attaches a new one.
    holder.textInstall.setOnClickListener(null)
}
