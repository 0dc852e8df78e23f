/*
 * Starts playback when wired headphones are plugged in or a Bluetooth device connects, with each
 * case gated by its own preference: headset-plug play defaults to on and Bluetooth play defaults
 * to off. handleHeadsetEvent takes the broadcast intent and returns early if both preferences are
 * off, if the intent or action is null, or during a call. Playback starts only when PlayingService
 * is not already running, either through a broadcast or by starting the service with the play
 * action.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Services.HeadsetMiniService
import air.stellio.player.Services.PlayingService
import air.stellio.player.overrideFlag

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build

object HeadsetPlugUtils {

    private fun isBluetoothPlayEnabled(): Boolean {
        return App.pref.getBoolean(HeadsetMiniService.getBluetoothConnectedKey(), false)
    }

    private fun isHeadsetPlugPlayEnabled(): Boolean {
        return App.pref.getBoolean(HeadsetMiniService.getHeadsetPlugPlayKey(), true)
    }

    /**
     * The action defaults to the intent's own action, but a caller can pass a different one.
     */
    fun handleHeadsetEvent(context: Context, intent: Intent?, action: String? = intent?.action) {
        val headsetPlugPlay = isHeadsetPlugPlayEnabled()
        val bluetoothPlay = isBluetoothPlayEnabled()
        val isHeadsetEnabled = headsetPlugPlay || bluetoothPlay
        if (!isHeadsetEnabled || intent == null || action == null || MediaUtils.isInCall(context)) return

        fun handlePlay() {
            if (!PlayingService.isRunning()) {
                // When overrideFlag is set, a broadcast is sent instead of starting the service
                // directly.
                if (overrideFlag) {
                    context.sendBroadcast(Intent("air.stellio.player.action.play"))
                } else {
                    val intent = Intent(context, PlayingService::class.java)
                            .setAction("air.stellio.player.action.play")
                    // From Android O onward, a service started from the background must be started
                    // as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                }
            }
        }

        if (headsetPlugPlay && action == Intent.ACTION_HEADSET_PLUG) {
            // The headset-plug broadcast reports 1 for plugged and 0 for unplugged, so unplugging
            // never triggers play.
            val state = intent.getIntExtra("state", 0)
            AppLogger.logError("#HeadsetPlugUtils handle headset connect, state = $state")
            if (state == 1) { //Headset plugged in
                handlePlay()
            }
        } else if (bluetoothPlay && action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            AppLogger.logError("#HeadsetPlugUtils handle bluetooth connect")
            handlePlay()
        }
    }
}
