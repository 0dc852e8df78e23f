package air.stellio.player.menu

import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Datas.v.MessageBundleBuilder
import android.view.View
import org.greenrobot.eventbus.EventBus

internal object LicenseDebugListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        if (App.instance.resolvedLicense.isFullAccess()) {
            App.instance.resolvedLicense = ResolvedLicense.Locked
        } else {
            App.instance.resolvedLicense = ResolvedLicense.Unlocked
        }

        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.license_resolved"))
        return true
    }
}
