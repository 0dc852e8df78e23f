/*
 * Builds the RemoteViews for the 4x1_2 layout. Shuffle and loop clicks and icons come first, then
 * artist and title (offset 12sp), the count line (offset 7sp), colors, the cover and button tints.
 * The play icon and click intents come last. Unlike Widget4x1_1, it extends AbstractWidget
 * directly and never calls updateProgress.
 */
package air.stellio.player.Widgets

import air.stellio.player.Activities.WPref4x1_2Activity
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.R
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

class Widget4x1_2 : AbstractWidget() {
    companion object {
        fun getWidgetName() = Widget4x1_2.widgetName
        fun getWidgetAlias() = Widget4x1_2.widgetAlias

        protected fun fillViews(context: Context, views: RemoteViews, playingAudio: AbsAudio, data: WidgetPrefData, position: Int, count: Int, bitmap: Bitmap?) {
            // Updates
            AbstractWidget.updateArtistAndTitle(context, views, playingAudio, data, position, count, 12, 12)
            // The count style also goes to textElapsed and textTotal, but nothing in this class
            // fills their text.
            AbstractWidget.updateCount(context, views, playingAudio, data, position, count, 7)
            AbstractWidget.updateColors(views, data)
            AbstractWidget.updateAlbumCover(bitmap, views, data.coverTintColor, data.showCover)

            // Loop and shuffle tints are set here because updateColors covers only the next, play
            // and previous buttons.
            views.setInt(R.id.widgetLoop, "setColorFilter", data.buttonsColor)
            views.setInt(R.id.widgetShuffle, "setColorFilter", data.buttonsColor)
        }

        fun createViews(context: Context, data: WidgetPrefData, playingAudio: AbsAudio, position: Int, count: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_4x1_2)

            // The shuffle and loop PendingIntents are tagged "Widget4x1_2", so their request codes
            // differ from those of Widget4x1_1.
            AbstractWidget.setShuffleAndLoopClicks(views, context, getWidgetName())
            // Updates
            AbstractWidget.updateLoopButton(views)
            AbstractWidget.updateShuffleButton(views)

            // Content is filled after the shuffle and loop state, and the play button and click
            // intents follow, so the order matches Widget4x1_1 without the progress step.
            fillViews(context, views, playingAudio, data, position, count, bitmap)
            AbstractWidget.updatePlayButton(views)
            AbstractWidget.setClickIntents(views, context, WPref4x1_2Activity::class.java, getWidgetName())
            return views
        }

        private var widgetName = "Widget4x1_2"
        private var widgetAlias = "SmallPrwWidget"
    }
}
