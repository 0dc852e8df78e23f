package air.stellio.player.menu

import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Datas.eventbus.MessageEvent
import android.view.View
import org.greenrobot.eventbus.EventBus

internal object LicenseDebugListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        if (App.getInstance().resolvedLicense.isFullAccess()) {
            App.getInstance().resolvedLicense = ResolvedLicense.Locked
        } else {
            App.getInstance().resolvedLicense = ResolvedLicense.Unlocked
        }

        EventBus.getDefault().post(MessageEvent("air.stellio.player.action.license_resolved"))
        return true
    }
}
