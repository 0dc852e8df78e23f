/*
 * Manifest-declared receiver that passes headset plug broadcasts to HeadsetPlugUtils, but only on
 * Android O and later and only while overrideFlag is false.
 */
package air.stellio.player.Helpers

import air.stellio.player.overrideFlag
import air.stellio.player.Utils.HeadsetPlugUtils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class ManifestHeadsetPlugReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (!overrideFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                HeadsetPlugUtils.handleHeadsetEvent(context, intent, Intent.ACTION_HEADSET_PLUG)
            }
        }
    }
}
