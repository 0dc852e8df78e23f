/*
 * Routes broadcasts to handlers by intent action. addHandler maps each given action to one
 * handler, createIntentFilter builds a filter from the actions registered so far, and onReceive
 * calls the handler for the incoming action. Handlers must be added before the filter is created.
 */
package air.stellio.player.Helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import java.util.HashMap

class MultipleBroadcastReceiver : BroadcastReceiver() {
    private val handlers = HashMap<String, (Intent) -> Unit>()

    /**
     * Registering an action again replaces its earlier handler; returns this so calls can be
     * chained.
     */
    fun addHandler(handler: (Intent) -> Unit, vararg actions: String): MultipleBroadcastReceiver {
        actions.forEach { action ->
            handlers[action] = handler
        }
        return this
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with no action or an unregistered action are ignored.
        val handler = intent.action?.let { action ->
            handlers[action]
        }
        handler?.invoke(intent)
    }

    fun createIntentFilter() = IntentFilter().apply {
        handlers.keys.forEach {
            addAction(it)
        }
    }
}
