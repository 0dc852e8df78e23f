/*
 * Forwards each analytics call to every wrapped manager in the given order; sendEvent passes
 * withUserId as false whatever the caller gave.
 */
package air.stellio.player.Helpers.Analytics

import android.os.Bundle

class CompositeAnalyticManager(vararg managers: AnalyticManager) : AnalyticManager {
    private val managers = managers

    override fun sendEvent(eventName: String, withUserId: Boolean, block: (Bundle.() -> Unit)?) {
        managers.forEach { it.sendEvent(eventName, false, block) }
    }

    override fun setUserProperty(name: String, value: String) {
        managers.forEach { it.setUserProperty(name, value) }
    }
}
