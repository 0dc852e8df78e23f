/*
 * Runnable that starts the given service intent, but only if App.instance.canRunServices() is true
 * when it runs.
 */
package air.stellio.player.Services

import air.stellio.player.App

import android.content.Context
import android.content.Intent

class ServiceStarter(val context: Context,
                     val intent: Intent) : Runnable {

    override fun run() {
        if (App.instance.canRunServices()) {
            context.startService(intent)
        }
    }
}
