/*
 * Builds the RemoteViews for the 4x1_1 layout, the only widget here with a progress bar.
 * createViews first binds shuffle and loop taps and sets their icons. Next, fillViews adds text, a
 * count line offset by 7sp, colors, the cover and button tints. The play icon, the elapsed and
 * total times with the progress bar, and the remaining click intents come last.
 */
package air.stellio.player.Widgets

import air.stellio.player.Activities.WPref4x1_1Activity
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.R
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

class Widget4x1_1 : AbstractProgressWidget() {
    companion object {
        fun getWidgetName() = Widget4x1_1.widgetName
        fun getWidgetAlias() = Widget4x1_1.widgetAlias

        /**
         * Artist and title get a 13sp offset, against 12sp in the other widgets shown.
         */
        protected fun fillViews(context: Context, views: RemoteViews, playingAudio: AbsAudio, data: WidgetPrefData, position: Int, count: Int, bitmap: Bitmap?) {
            // Updates
            AbstractWidget.updateArtistAndTitle(context, views, playingAudio, data, position, count, 13, 13)
            // updateCount also styles textElapsed and textTotal, which updateProgress fills with
            // text later in createViews.
            AbstractWidget.updateCount(context, views, playingAudio, data, position, count, 7)
            AbstractWidget.updateColors(views, data)
            AbstractWidget.updateAlbumCover(bitmap, views, data.coverTintColor, data.showCover)

            // updateColors tints only next, play and previous, so this layout tints its loop and
            // shuffle icons here as well.
            views.setInt(R.id.widgetLoop, "setColorFilter", data.buttonsColor)
            views.setInt(R.id.widgetShuffle, "setColorFilter", data.buttonsColor)
        }

        fun createViews(context: Context, data: WidgetPrefData, playingAudio: AbsAudio, position: Int, count: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_4x1_1)
            // Shuffle and loop taps are bound before any content is filled; the icons that follow
            // show the service's current modes.
            AbstractWidget.setShuffleAndLoopClicks(views, context, getWidgetName())
            // Updates
            AbstractWidget.updateLoopButton(views)
            AbstractWidget.updateShuffleButton(views)

            this.fillViews(context, views, playingAudio, data, position, count, bitmap)
            AbstractWidget.updatePlayButton(views)
            // This is available because the class extends AbstractProgressWidget; the bar reads
            // the player's position at build time.
            AbstractProgressWidget.updateProgress(views, data)
            AbstractWidget.setClickIntents(views, context, WPref4x1_1Activity::class.java, getWidgetName())
            return views
        }

        private var widgetName = "Widget4x1_1"
        private var widgetAlias = "SmallWidget"

    }
}
