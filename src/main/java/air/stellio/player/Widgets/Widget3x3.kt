/*
 * Builds the RemoteViews for the 3x3 layout in the same sequence as the 3x1 widget, with artist
 * and title offset by 12sp, but inflates widget_3x3. It tags its click intents with "Widget3x3",
 * and that tag keeps its PendingIntents apart from those of the other widgets.
 */
package air.stellio.player.Widgets

import air.stellio.player.Activities.WPref3x3Activity
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.R
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

class Widget3x3 : AbstractWidget() {
    companion object {
        fun getWidgetName() = Widget3x3.widgetName
        fun getWidgetAlias() = Widget3x3.widgetAlias

        protected fun fillViews(context: Context, views: RemoteViews, playingAudio: AbsAudio, data: WidgetPrefData, position: Int, count: Int, bitmap: Bitmap?) {
            // Updates
            AbstractWidget.updateArtistAndTitle(context, views, playingAudio, data, position, count, 12, 12)
            AbstractWidget.updateColors(views, data)
            AbstractWidget.updateAlbumCover(bitmap, views, data.coverTintColor, data.showCover)
        }

        /**
         * A new RemoteViews is created per call and filled before the play icon and click bindings
         * are added.
         */
        fun createViews(context: Context, data: WidgetPrefData, playingAudio: AbsAudio, position: Int, count: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_3x3)
            fillViews(context, views, playingAudio, data, position, count, bitmap)

            // Updates
            AbstractWidget.updatePlayButton(views)
            AbstractWidget.setClickIntents(views, context, WPref3x3Activity::class.java, getWidgetName())
            return views
        }

        /**
         * The name feeds the intent extras and request-code hashes, so it must stay different from
         * every other widget's name.
         */
        private var widgetName = "Widget3x3"
        private var widgetAlias = "MiddleBiggerWidget"
    }
}
