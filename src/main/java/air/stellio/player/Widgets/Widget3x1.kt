/*
 * Builds the RemoteViews for the 3x1 layout. createViews inflates widget_3x1, then fillViews
 * writes artist and title (offset 12sp), colors and the cover through AbstractWidget helpers. The
 * play icon and the click intents follow, tagged with this widget's name. This layout gets no
 * shuffle, loop, count or progress updates.
 */
package air.stellio.player.Widgets

import air.stellio.player.Activities.WPref3x1Activity
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.R
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

class Widget3x1 : AbstractWidget() {
    companion object {
        fun getWidgetName() = Widget3x1.widgetName
        fun getWidgetAlias() = Widget3x1.widgetAlias

        protected fun fillViews(context: Context, views: RemoteViews, playingAudio: AbsAudio, data: WidgetPrefData, position: Int, count: Int, bitmap: Bitmap?) {
            // Updates
            AbstractWidget.Companion.updateArtistAndTitle(context, views, playingAudio, data, position, count, 12, 12)
            AbstractWidget.Companion.updateColors(views, data)
            AbstractWidget.Companion.updateAlbumCover(bitmap, views, data.coverTintColor, data.showCover)
        }

        /**
         * Each call builds a fresh RemoteViews, so every view shown must be set here, using the
         * position, count and cover the caller passes in.
         */
        fun createViews(context: Context, data: WidgetPrefData, playingAudio: AbsAudio, position: Int, count: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_3x1)
            fillViews(context, views, playingAudio, data, position, count, bitmap)

            // Updates
            AbstractWidget.Companion.updatePlayButton(views)
            AbstractWidget.Companion.setClickIntents(views, context, WPref3x1Activity::class.java, getWidgetName())
            return views
        }

        /**
         * widgetName becomes the "_from_widget" tag and part of the PendingIntent request codes.
         * widgetAlias is only returned by getWidgetAlias here.
         */
        private var widgetName = "Widget3x1"
        private var widgetAlias = "MiddleWidget"
    }
}
