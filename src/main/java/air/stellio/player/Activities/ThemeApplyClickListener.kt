/*
 * Applies a store theme when its row's button is tapped. Items with package names load the skin
 * from the first installed package, or else from the downloaded theme file paired with the first
 * package name. Both of these paths save the SKU, broadcast a theme-applied event and refresh
 * every row. Items with no package names load the default theme from themeStyle without saving a
 * SKU.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Utils.AppPackageUtils
import android.view.View
import org.greenrobot.eventbus.EventBus

/**
 * From InstallButtonUpdater
 */
class ThemeApplyClickListener(private val outer: InstallButtonUpdater) : View.OnClickListener {

    override fun onClick(view: View?) {
        val item = outer.item
        if (!item.packageNames.isEmpty()) {
            // The first installed package in list order wins, even if later ones are also
            // installed.
            val first = item.packageNames.firstOrNull {
                true == AppPackageUtils.isInstalled(outer.storeAdapter.storeActivity, it)
            }
            if (first != null) {
                // The in-app id is saved only when themeStates contains it, otherwise null.
                App.instance.loadSkin(null, first, true)
                GooglePlayPurchaseChecker.saveThemeSku(if (outer.storeAdapter.storeActivity.themeStates.containsKey(item.inAppId))
                            item.inAppId
                        else null
                )
                EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))
                outer.storeAdapter.storeActivity.adapter?.notifyDataSetChanged()
                return
            }
            val imageFile = item.themeFile
            if (imageFile.exists()) {
                App.instance.loadSkin(imageFile, item.packageNames.first(), true)
                GooglePlayPurchaseChecker.saveThemeSku(if (outer.storeAdapter.storeActivity.themeStates.containsKey(item.inAppId))
                            item.inAppId
                        else null)
                EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))
                outer.storeAdapter.storeActivity.adapter?.notifyDataSetChanged()
                return
            } else {
                // With neither an installed package nor the file, only this row is rebound and no
                // theme is loaded.
                outer.storeAdapter.storeActivity.adapter?.notifyItemChanged(outer.position)
                return
            }
        } else {
            val themeUri = item.themeStyle
            App.instance.loadDefaultTheme(themeUri)
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.theme_applied"))
            outer.storeAdapter.storeActivity.adapter?.notifyDataSetChanged()
            return
        }
    }
}
