/*
 * Sends events and user properties to Firebase Analytics via the application instance, building a
 * fresh Bundle per event for the optional block to fill; withUserId is ignored.
 */
package air.stellio.player.Helpers.Analytics

import air.stellio.player.App

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticManager : AnalyticManager {

    override fun sendEvent(eventName: String, withUserId: Boolean, block: (Bundle.() -> Unit)?) {
        val bundle = Bundle()
        block?.invoke(bundle)
        FirebaseAnalytics.getInstance(App.instance).logEvent(eventName, bundle)
    }

    override fun setUserProperty(name: String, value: String) {
        FirebaseAnalytics.getInstance(App.instance).setUserProperty(name, value)
    }
}
