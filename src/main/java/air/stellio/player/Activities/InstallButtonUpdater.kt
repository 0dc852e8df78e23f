package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Apis.models.Category
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Utils.getColorCompat

import android.view.View

/**
 * Sets the install button of one store row from the category, item id and current state. Rows are
 * reused, so every branch resets text, colour, background and listener.
 */
class InstallButtonUpdater(
    private val adapter: StoreActivity.StoreAdapter,
    private val holder: StoreActivity.StoreViewHolder,
    private val category: Category?,
    private val canInstallState: ((() -> Unit) -> Unit, () -> Unit) -> Unit,
    private val downloadState: (() -> Unit) -> Unit,
    private val item: StoreEntryData,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        updateInstallButton()
    }

    private fun showUpdateState() {
        holder.installButton.setBackgroundResource(R.drawable.store_install_bg)
        holder.installButton.setText(R.string.common_google_play_services_update_button)
        holder.installButton.setTextColor(
            adapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
        )
    }

    fun updateInstallButton() {
        holder.installButton.visibility = View.VISIBLE
        // Only the "themes" category reaches here. showUpdateState is passed to
        // startInstallIfNeeded as a callback, and it is also applied directly when that call
        // returns true.
        if (category?.id == "themes") {
            if (adapter.storeActivity.apkUrlsHolder.startInstallIfNeeded(
                    item,
                    adapter.storeActivity,
                    ::showUpdateState
                )
            ) {
                showUpdateState()
            } else if (item.isCurrentTheme) {
                holder.installButton.background =
                    roundedBackground(
                        adapter.storeActivity.getColorCompat(R.color.store_button_inactive_bg),
                        adapter.storeActivity.resources.getDimension(R.dimen.store_bg_corner_radius)
                    )
                holder.installButton.setText(R.string.store_applied)
                holder.installButton.setTextColor(
                    adapter.storeActivity.getColorCompat(R.color.store_button_inactive_text)
                )
                holder.installButton.setOnClickListener(null)
            } else {
                holder.installButton.setBackgroundResource(R.drawable.store_install_bg)
                holder.installButton.setText(R.string.apply)
                holder.installButton.setTextColor(
                    adapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
                )
                holder.installButton.setOnClickListener(ThemeApplyClickListener(this))
            }
        } else if (item.id == "vk") {
            // The "vk" entry reads Delete while "vk_hidden" is false, which is the default, and
            // Install once it is true. Both states share one click listener.
            if (!App.pref.getBoolean("vk_hidden", false)) {
                holder.installButton.setBackgroundResource(R.drawable.store_delete_bg)
                holder.installButton.setText(R.string.delete)
                holder.installButton.setTextColor(
                    adapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
                )
            } else {
                holder.installButton.setBackgroundResource(R.drawable.store_install_bg)

                holder.installButton.setText(
                    R.string.common_google_play_services_install_button
                )
                holder.installButton.setTextColor(
                    adapter.storeActivity.getColorCompat(R.color.store_button_buy_text)
                )
            }
            holder.installButton.setOnClickListener(StoreOpenClickListener(this))
        } else {
            // Every other entry is shown as installed: inactive look and no listener.
            holder.installButton.background =
                roundedBackground(
                    adapter.storeActivity.getColorCompat(R.color.store_button_inactive_bg),
                    adapter.storeActivity.resources.getDimension(R.dimen.store_bg_corner_radius)
                )
            holder.installButton.setText(R.string.store_installed)
            holder.installButton.setTextColor(
                adapter.storeActivity.getColorCompat(R.color.store_button_inactive_text)
            )
            holder.installButton.setOnClickListener(null)
        }
    }
}
