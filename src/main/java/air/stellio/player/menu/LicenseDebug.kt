package air.stellio.player.menu

import android.view.View

fun View.toggleLicenseDebugOnLongClick() {
    setOnLongClickListener(LicenseDebugListener)
}
