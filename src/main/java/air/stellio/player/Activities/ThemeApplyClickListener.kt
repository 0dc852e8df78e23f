package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Datas.events.ActionEvent
import air.stellio.player.Utils.PackageUtils
import android.view.View
import org.greenrobot.eventbus.EventBus

/**
 * From ItemInstalledFunction
 */
class ThemeApplyClickListener(private val outer: ItemInstalledFunction) : View.OnClickListener {

    override fun onClick(view: View?) {
        val item = outer.item
        // With package names, an installed package wins, then the downloaded file; without them,
        // themeId is applied directly.
        if (!item.packageNames.isEmpty()) {
            val first = item.packageNames.firstOrNull {
                true == PackageUtils.isInstalled(outer.storeAdapter.storeActivity, it)
            }
            if (first != null) {
                // productId is passed only when themeStates contains it, otherwise null.
                App.get().installTheme(null, first, true,
                        productId = if (outer.storeAdapter.storeActivity.themeStates.contains(item.productId))
                            item.productId
                        else null
                )
                // Each successful apply posts the same theme_applied event, then calls d on the
                // adapter.
                EventBus.getDefault().b(ActionEvent("air.stellio.player.action.theme_applied"))
                outer.storeAdapter.storeActivity.adapter?.d()
                return
            }
            // No listed package is installed, so the downloaded file is used with the first
            // package name.
            val imageFile = item.file
            if (imageFile.exists()) {
                App.get().installTheme(imageFile, item.packageNames.first(), true,
                        productId = if (outer.storeAdapter.storeActivity.themeStates.contains(item.productId))
                            item.productId
                        else null)
                EventBus.getDefault().b(ActionEvent("air.stellio.player.action.theme_applied"))
                outer.storeAdapter.storeActivity.adapter?.d()
                return
            } else {
                outer.storeAdapter.storeActivity.adapter?.c(outer.position)
                return
            }
        } else {
            val themeUri = item.themeId
            App.get().applyTheme(themeUri)
            EventBus.getDefault().b(ActionEvent("air.stellio.player.action.theme_applied"))
            outer.storeAdapter.storeActivity.adapter?.d()
            return
        }
    }
}
