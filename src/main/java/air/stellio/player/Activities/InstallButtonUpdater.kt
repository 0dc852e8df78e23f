/*
 * Sets the install button of one store list row from the item's category and state, and can be
 * passed around as a no-argument function that reruns that update. Themes show an update, applied
 * or apply state; the entry with id "vk" shows delete or install according to a stored flag and
 * opens through StoreOpenClickListener. Every other entry shows the installed label on an inactive
 * button.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Apis.models.Category
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Utils.getColorCompat

import android.view.View

class InstallButtonUpdater(
    val storeAdapter: StoreActivity.StoreAdapter,
    val holder: StoreActivity.ViewHolder,
    val category: Category?,
    val canInstallState: ((() -> Unit) -> Unit, () -> Unit) -> Unit,
    val downloadState: (() -> Unit) -> Unit,
    val item: StoreEntryData,
    val position: Int
) : () -> Unit {

    override fun invoke() {
        updateInstallButton()
    }

    private fun showUpdateState() {
        holder.textInstall.setBackgroundResource(R.drawable.store_install_bg)
        holder.textInstall.setText(R.string.common_google_play_services_update_button)
        holder.textInstall.setTextColor(
            storeAdapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
        )
    }

    fun updateInstallButton() {
        // The button is made visible first because the branches below only restyle it and set its
        // text.
        holder.textInstall.visibility = View.VISIBLE
        // Only the "themes" category reaches here. showUpdateState is passed to
        // isUpdateAvailable as a callback, and it is also applied directly when that call
        // returns true.
        if (category?.id == "themes") {
            if (storeAdapter.storeActivity.apkUrlsHolder.isUpdateAvailable(
                    item,
                    storeAdapter.storeActivity,
                    ::showUpdateState
                )
            ) {
                showUpdateState()
            } else if (item.isCurrentTheme) {
                // When no update is reported and the item is the current theme, the button is
                // shown inactive with the applied text.
                showInactiveInstallButton(storeAdapter, holder, R.string.store_applied)
            } else {
                holder.textInstall.setBackgroundResource(R.drawable.store_install_bg)
                holder.textInstall.setText(R.string.apply)
                holder.textInstall.setTextColor(
                    storeAdapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
                )
                // Among the theme cases only this one attaches a click listener here, built with
                // this updater as its argument.
                holder.textInstall.setOnClickListener(ThemeApplyClickListener(this))
            }
        } else if (item.id == "vk") {
            // The "vk_hidden" preference defaults to false, so until it is set the row offers
            // delete; once it is true the row offers install.
            if (!App.pref.getBoolean("vk_hidden", false)) {
                holder.textInstall.setBackgroundResource(R.drawable.store_delete_bg)
                holder.textInstall.setText(R.string.delete)
                holder.textInstall.setTextColor(
                    storeAdapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
                )
            } else {
                holder.textInstall.setBackgroundResource(R.drawable.store_install_bg)

                holder.textInstall.setText(
                    R.string.common_google_play_services_install_button
                )
                holder.textInstall.setTextColor(
                    storeAdapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
                )
            }
            // The same open listener is attached after either styling branch, for both the delete
            // and the install state.
            holder.textInstall.setOnClickListener(StoreOpenClickListener(this))
        } else {
            showInactiveInstallButton(storeAdapter, holder, R.string.store_installed)
        }
    }
}
