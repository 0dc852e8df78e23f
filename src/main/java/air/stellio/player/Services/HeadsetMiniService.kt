/*
 * Background service that listens for wired headset plugs and Bluetooth ACL connections and hands
 * each event to HeadsetPlugUtils.handleHeadsetEvent. The receiver is registered in onCreate only
 * when at least one of the two preferences is on, and it is unregistered in onDestroy if it
 * exists.
 */
package air.stellio.player.Services

import air.stellio.player.App
import air.stellio.player.Utils.HeadsetPlugUtils
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

class HeadsetMiniService : Service() {
    private var headsetReceiver: BroadcastReceiver? = null
    /**
     * Set to false at each registration and to true after the first headset-plug broadcast.
     */
    private var headsetHandled: Boolean = false

    private fun registerHeadsetReceiver() {
        val headsetPlugPlay = App.pref.getBoolean(HEADSET_PLUGGED_PLAY_KEY, true)
        val bluetoothConnected = App.pref.getBoolean(BLUETOOTH_CONNECTED_KEY, false)
        if (!headsetPlugPlay && !bluetoothConnected) {
            return
        }

        headsetHandled = false
        headsetReceiver = object : BroadcastReceiver() {
            public override fun onReceive(context: Context, intent: Intent?) {
                // The first headset-plug broadcast after registering is skipped
                if (intent?.getAction() == Intent.ACTION_HEADSET_PLUG
                    && !headsetHandled
                ) {
                    headsetHandled = true
                    return
                }
                HeadsetPlugUtils.handleHeadsetEvent(context, intent)
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        registerReceiver(headsetReceiver, filter)
    }

    override fun onCreate() {
        super.onCreate()
        registerHeadsetReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when both preferences were off and nothing was registered.
        if (headsetReceiver != null)
            unregisterReceiver(headsetReceiver)
    }

    public override fun onBind(intent: Intent): IBinder? {
        return null
    }

    public override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY
    }

    companion object {

        private val HEADSET_PLUGGED_PLAY_KEY = "headsetpluggedplay"
        private val BLUETOOTH_CONNECTED_KEY = "bluetoothcon"

        fun getBluetoothConnectedKey(): String = BLUETOOTH_CONNECTED_KEY

        fun getHeadsetPlugPlayKey(): String = HEADSET_PLUGGED_PLAY_KEY
    }
}
