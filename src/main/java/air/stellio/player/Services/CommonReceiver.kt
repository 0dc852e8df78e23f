/*
 * Handles broadcasts for install referral, device boot, notification dismissal and widget buttons,
 * and keeps marketing UTM parameters in App.pref. onReceive dispatches by action. The referrer
 * path decodes the query string and passes it to saveUtmParams, and the companion readers
 * (getStoredUtmParams, addUtmParams, buildUrlWithReferrer) later read the same five preference
 * keys back. Widget actions become player actions by dropping the "_from_widget" suffix, and are
 * then rebroadcast, handled here, or sent to PlayingService.
 */
package air.stellio.player.Services

import air.stellio.player.App
import air.stellio.player.overrideFlag
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Helpers.WidgetUpdater
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.marketing.dialogs.RequestParams
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class CommonReceiver : BroadcastReceiver() {
    override public fun onReceive(context: Context, intent: Intent) {
        val action = intent.getAction()
        if (INSTALL_REFERRER_ACTION == action) {
            handleInstallReferrer(context, intent)
            return
        } else if (Intent.ACTION_BOOT_COMPLETED == action) {
            // Before Android O, the headset listener is restarted after boot when either option is
            // on. The defaults here (false for Bluetooth, true for plug-to-play) match the ones
            // HeadsetMiniService reads, so the service is started only when it would register its
            // receiver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && (App.pref.getBoolean(
                    HeadsetMiniService.getBluetoothConnectedKey(), false
                )
                        || App.pref.getBoolean(HeadsetMiniService.getHeadsetPlugPlayKey(), true))
            ) {
                context.startService(Intent(context, HeadsetMiniService::class.java))
            }
            return
        } else if ("air.stellio.player.action.notif_closed" == action) {
            PlayingService.setNotificationVisible(false)
            return
        } else {
            // Each listed action loses its suffix, so "air.stellio.player.action.next_from_widget"
            // becomes "air.stellio.player.action.next". Because action equals one of these
            // literals in this branch, the !! below cannot fail.
            if ("air.stellio.player.action.loop_from_widget" == action || "air.stellio.player.action.shuffle_from_widget" == action || "air.stellio.player.action.play_from_widget" == action || "air.stellio.player.action.next_from_widget" == action || "air.stellio.player.action.previous_from_widget" == action) {
                if (overrideFlag) {
                    // With overrideFlag set, every widget action is rebroadcast under its stripped
                    // name instead of being handled here.
                    context.sendBroadcast(Intent(action!!.substringBefore("_from_widget")))
                } else {
                    when (action) {
                        "air.stellio.player.action.shuffle_from_widget" -> {
                            // Shuffle is toggled in place: queueModified goes through
                            // switchShuffle and the result is stored back. The new shuffle flag is
                            // then saved under "shuffle_save" and the widgets are redrawn with it.
                            val playingState: AbsState<*> = PlayingService.state
                            playingState.queueModified = (
                                PlayingService.switchShuffle(
                                    PlayingService.state.queueModified
                                )
                            )
                            App.pref.edit()
                                .putBoolean("shuffle_save", PlayingService.isShuffleEnabled)
                                .apply()
                            WidgetUpdater(App.pref, context).updateWidgets(
                                PlayingService.isShuffleEnabled
                            )
                            return
                        }
                        "air.stellio.player.action.loop_from_widget" -> {
                            // Loop is also handled in place, and the return keeps both shuffle and
                            // loop from reaching the service start below.
                            PlayingService.switchLoop(
                                WidgetUpdater(
                                    App.pref,
                                    context
                                )
                            )
                            return
                        }
                    }
                    // Only play, next and previous reach this point, and they are sent to
                    // PlayingService as the intent action.
                    val serviceIntent =
                        Intent(context, PlayingService::class.java)
                            .setAction(action!!.substringBefore("_from_widget"))
                    // From Android O, starting a service from the background must go through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                }
                return
            } else {
                return
            }
        }
    }

    private fun handleInstallReferrer(context: Context, intent: Intent) {
        try {
            // Touching the extras unparcels them, so a broken bundle throws here
            val b = intent.getExtras()
            b?.containsKey(null)
        } catch (e: Exception) {
            return
        }

        // Nothing is stored when the referrer extra is missing or empty, or when decoding fails.
        val referrer = intent.getStringExtra("referrer")
        if (referrer == null || referrer.length == 0) {
            return
        }

        val decoded: String
        try {
            decoded = URLDecoder.decode(referrer, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return
        }

        val params = HashMap<String, String?>()
        // The decoded string is split into pairs, so "utm_source=a&utm_medium=b" gives
        // {utm_source=a, utm_medium=b}. A pair such as "x=" splits to just ["x"] and is skipped,
        // and for "a=b=c" only "b" is kept.
        for (kv in decoded.split("&".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()) {
            val parts = kv.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            if (parts.size > 1) {
                params.put(parts[0], parts[1])
            }
        }
        // saveUtmParams keeps only the five UTM keys from this map.
        saveUtmParams(params)
    }

    companion object {
        private val INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER"

        private val UTM_SOURCE = "utm_source"
        private val UTM_MEDIUM = "utm_medium"
        private val UTM_TERM = "utm_term"
        private val UTM_CONTENT = "utm_content"
        private val UTM_CAMPAIGN = "utm_campaign"
        private val UTM_KEYS =
            arrayOf(UTM_SOURCE, UTM_MEDIUM, UTM_TERM, UTM_CONTENT, UTM_CAMPAIGN)

        fun getUtmMediumKey(): String = UTM_MEDIUM

        fun getUtmSourceKey(): String = UTM_SOURCE

        /**
         * Returns only the UTM keys that have a stored value, or an empty map when none were
         * saved.
         */
        fun getStoredUtmParams(): MutableMap<String, String> {
            val params = HashMap<String, String>()
            for (key in UTM_KEYS) {
                val value =
                    App.pref.getString(key, null)
                if (value != null) {
                    params.put(key, value)
                }
            }
            return params
        }

        /**
         * Uses the same lookup as getStoredUtmParams, but writes into the given RequestParams.
         */
        fun addUtmParams(params: RequestParams) {
            for (key in UTM_KEYS) {
                val value =
                    App.pref.getString(key, null)
                if (value != null) {
                    params.put(key, value)
                }
            }
        }

        /**
         * Only non-null values are written, so a key that is absent from params keeps any value
         * stored earlier.
         */
        fun saveUtmParams(params: Map<String, String?>) {
            val editor =
                App.pref.edit()
            for (key in UTM_KEYS) {
                val value = params[key]
                if (value != null) {
                    editor.putString(key, value)
                }
            }
            editor.apply()
        }

        /**
         * A key mapped to null counts as absent and is overwritten.
         */
        fun <K, V> putIfAbsent(key: K, value: V, target: MutableMap<K, V>) {
            if (target[key] == null) {
                target[key] = value
            }
        }

        /**
         * The separators are percent-encoded (%26 for "&", %3D for "="), so the whole list fits in
         * one referrer value; {utm_medium=app} gives "referrer=utm_medium%3Dapp". Null values are
         * skipped, null is returned when nothing remains, and pair order follows the map's
         * iteration.
         */
        fun buildReferrerString(params: Map<String, String?>): String? {
            val paramsStr = StringBuilder()
            for ((key, value1) in params) {
                val value = value1 ?: continue
                if (paramsStr.length != 0) {
                    paramsStr.append("%26")
                }
                paramsStr.append(key).append("%3D").append(value)
            }
            return if (paramsStr.length == 0) {
                null
            } else {
                "referrer=" + paramsStr.toString()
            }
        }

        /**
         * Source defaults to the app's package name and medium to "app", so the referrer string is
         * never null here. It is joined with "&" when the URL already contains "?", so "page?a=1"
         * becomes "page?a=1&referrer=...".
         */
        fun buildUrlWithReferrer(url: String): String {
            val params = getStoredUtmParams()

            putIfAbsent(getUtmSourceKey(), App.app.packageName, params)
            putIfAbsent(getUtmMediumKey(), "app", params)

            return url + (if (url.contains("?")) "&" else "?") + buildReferrerString(
                params
            )
        }
    }
}
