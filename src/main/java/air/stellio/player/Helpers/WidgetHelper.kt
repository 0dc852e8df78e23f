/*
 * Loads the current track's art and passes the track, its dimensions and the cover scaled by
 * AbstractWidget.scaleCover to WidgetUpdater.updateWidgetsWithTrack.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Widgets.AbstractWidget

import android.content.Context

object WidgetHelper {
    fun updateWidgetOnly(context: Context) {
        loadArt { track, width, height, bitmap, _ ->
            WidgetUpdater(App.pref, context).updateWidgetsWithTrack(track,
                    height,
                    width,
                    AbstractWidget.scaleCover(bitmap))
        }
    }
}
