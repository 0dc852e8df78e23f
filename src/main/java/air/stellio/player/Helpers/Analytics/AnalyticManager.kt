/*
 * Turns UI actions into named analytics events through one sendEvent contract that implementers
 * supply along with setUserProperty. Context-menu ids map to readable labels. Widget launches are
 * detected from an intent extra and throttled through a timestamp stored in App.pref. Plain clicks
 * and activations each become one event with a single string parameter.
 */
package air.stellio.player.Helpers.Analytics

import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R

import android.content.Intent
import android.os.Bundle

interface AnalyticManager {
    fun sendEvent(eventName: String, withUserId: Boolean = false, block: (Bundle.() -> Unit)? = null)

    fun setUserProperty(name: String, value: String)

    fun trackContextItemClick(itemId: Int) {
        // Any id not listed maps to null, and the event is still sent with a null "name" value.
        val itemName = when (itemId) {
            R.id.itemSort -> "Sort"
            R.id.itemSleepTimer -> "Sleep timer"
            R.id.itemEqualizer -> "Equalizer"
            R.id.itemSettings -> "Settings"
            R.id.itemHelp -> "Help"
            R.id.itemSetAsRingtone -> "Ringtone"
            R.id.itemInfo -> "Edit tags"
            R.id.itemGetLyrics -> "Lyrics"
            R.id.itemGotoAlbum -> "Go to album"
            R.id.itemGotoArtist -> "Go to artist"
            R.id.itemToPlaylist -> "To Playlist"
            R.id.itemDeleteTrack -> "Delete from playlist"
            R.id.itemRemoveFromStore -> "Hide"
            R.id.itemCover -> "Cover"
            R.id.itemPlayLater -> "Play later"
            R.id.itemPlayNext -> "Play next"
            R.id.itemPlayAll -> "Play all"
            R.id.itemShare -> "Share"
            R.id.itemEditAlbum -> "Rename"
            R.id.itemDeleteList -> "Delete playlist"
            R.id.itemDeleteFile -> "Delete file"
            R.id.itemLike -> "Like VK"
            R.id.itemDownload -> "Cache VK"
            R.id.itemDownloadAll -> "Cache All VK"
            R.id.itemDislike -> "Dislike VK"
            R.id.itemDeleteCache -> "Delete Cache VK"
            R.id.itemNewPlaylist -> "New playlist"
            R.id.itemImportPlaylists -> "Import Playlists"
            else -> null
        }

        sendEvent("context_item_click") {
            putString("name", itemName)
        }
    }

    /**
     * Returns true only when the intent carries a "_from_widget" extra; a null intent or a missing
     * extra returns false and sends nothing. True does not mean an event went out, since
     * trackWidgetEngagement may throttle it.
     */
    fun mayTrackWidgetEngagement(intent: Intent?): Boolean {
        val widgetName = intent?.getStringExtra("_from_widget")
        AppLogger.logDebug("analytics: mayTrackWidgetEngagement widgetName = $widgetName")

        widgetName?.let {
            trackWidgetEngagement(it)
            return true
        }

        return false
    }

    fun trackWidgetEngagement(name: String) {
        val key = "widget_engagement_last_tracked"
        val lastTracked = App.pref.getLong(key, 0L)
        val now = System.currentTimeMillis()
        // Sent at most once per 30 seconds
        if (now - lastTracked > 30_000) {
            // The time is saved before sending, so with last = 30_000 a call at now = 40_000
            // (difference 10_000) is dropped. With the default 0L, the first call passes.
            App.pref.edit().putLong(key, now).apply()
            sendEvent("widget_engagement") {
                putString("name", name)
            }
        }
    }

    fun trackItemClick(itemName: String) {
        sendEvent("clickMenu") {
            putString("itemName", itemName)
        }
    }

    fun trackActivation(source: String) {
        sendEvent("activated") {
            putString("way", source)
        }
    }

    companion object {
        val store = "store"
        val actionView = "action_view"
        val dialogView = "dialog_view"
    }
}
