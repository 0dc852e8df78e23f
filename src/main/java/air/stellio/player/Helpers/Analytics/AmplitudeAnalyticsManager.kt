/*
 * Sends app analytics events and user properties through Amplitude's shared client instance.
 * Creating the manager initializes that client and compares the version code stored in preferences
 * with the current build. That comparison logs either a one-time first-launch event or an update
 * event, and then session tracking is turned on. sendEvent drops excluded names, then turns an
 * optional Bundle builder into a JSON property object before logging.
 */
package air.stellio.player.Helpers.Analytics

import air.stellio.player.App
import air.stellio.player.Utils.AppPackageUtils

import android.os.Bundle

import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify

import org.json.JSONException
import org.json.JSONObject

class AmplitudeAnalyticsManager : AnalyticManager {

    // Events that are never sent to Amplitude
    private val skippedEvents = listOf(
            AnalyticEvents.Excluded.ignoredEventName,
            AnalyticEvents.Excluded.eventName,
            AnalyticEvents.Excluded.otherEventName
    )

    init {
        val amplitude: AmplitudeClient = Amplitude.getInstance()
        amplitude.initialize(App.instance, "YOUR_AMPLITUDE_API_KEY")
        amplitude.enableForegroundTracking(App.instance)
        val packageName = App.instance.packageName
        val buildVersion = AppPackageUtils.getVersionCode(packageName, App.instance)
        val prevValue = App.pref.getInt("amplitude_recorded_version", 0)
        // A launch counts as first only when no version is stored and "time_on_first_open" is
        // absent. A stored 0 with that key present falls through to the update branch and reports
        // old_version 0.
        if (prevValue == 0 && !App.pref.contains("time_on_first_open")) {
            App.pref.edit().putInt("amplitude_recorded_version", buildVersion).apply()
            // The version is saved before logging, so this branch cannot run again on later
            // launches.
            sendEvent("first_launch", false)
        } else if (prevValue != buildVersion) {
            // Otherwise logs app_update whenever the stored code differs. Stored 41 and build 42 gives
            // old_version 41 and actual_version 42.
            App.pref.edit().putInt("amplitude_recorded_version", buildVersion).apply()
            sendEvent("app_update", true) {
                putInt("old_version", prevValue)
                putInt("actual_version", buildVersion)
            }
        }
        Amplitude.getInstance().trackSessionEvents(true)
    }

    override fun sendEvent(eventName: String, withUserId: Boolean, block: (Bundle.() -> Unit)?) {
        // Matching is by exact name and happens before the block is run, so a skipped event never
        // builds its properties.
        if (eventName in skippedEvents) {
            return
        }
        // A JSONException thrown while copying properties drops the whole event without logging
        // anything.
        try {
            if (block != null) {
                val properties = JSONObject()
                val bundle = Bundle()
                // The block runs with the new Bundle as its receiver, so calls like putInt inside
                // it fill this bundle. putOpt then skips any null value.
                block(bundle)
                bundle.keySet()?.forEach {
                    if (it != null) {
                        properties.putOpt(it, bundle.get(it))
                    }
                }
                Amplitude.getInstance().logEvent(eventName, properties)
            } else {
                Amplitude.getInstance().logEvent(eventName)
            }
        } catch (ignored: JSONException) {

        }
    }

    /**
     * Each call sends its own Identify with a single set, which replaces any earlier value for
     * that property name.
     */
    override fun setUserProperty(name: String, value: String) {
        val property = Identify()
        property.set(name, value)
        Amplitude.getInstance().identify(property)
    }

}
