/*
 * Builds the RemoteViews for a 4x2 home-screen widget. buildRemoteViews inflates the layout, wires
 * the shuffle and loop clicks and refreshes those buttons. It then has fillViews write text,
 * colours and cover, and finally sets the play button, progress and click intents. No state is
 * kept between calls.
 */
package air.stellio.player.Widgets

import air.stellio.player.Activities.WPref4x2Activity
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.R
import air.stellio.player.Services.PlayingService

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews

class Widget4x2 : AbstractProgressWidget() {

    companion object {

        /**
         * Passed to the shared click-intent helpers so that this widget's intents carry this name.
         */
        val widgetName: String = "Widget4x2"
        val biggerWidgetName: String = "SmallBiggerWidget"

        /**
         * Fills content for one track: artist/title get base size 14 and the count gets 8, while
         * two additional lines are each built from a configurable type, format, prefix and suffix.
         */
        protected fun fillViews(context: Context, views: RemoteViews, audio: AbsAudio,
                                prefData: WidgetPrefData, playCount: Int, editCount: Int, originalCover: Bitmap?) {
            AbstractWidget.updateArtistAndTitle(context, views, audio, prefData, playCount, editCount, 14, 14)
            AbstractWidget.updateCount(context, views, audio, prefData, playCount, editCount, 8)
            AbstractWidget.updateColors(views, prefData)
            // formatInfoText picks the value for additional1Type, and formatAdditionalText then
            // wraps it with the prefix, suffix and format.
            views.setCharSequence(R.id.widgetAdditional1, "setText",
                PlayingService.formatAdditionalText(prefData.additional1Prefix, prefData.additional1Suffix, prefData.additional1Format,
                    AbstractWidget.formatInfoText(prefData.additional1Type, audio, editCount, context, playCount)
                )
            )
            views.setCharSequence(R.id.widgetAdditional2, "setText",
                PlayingService.formatAdditionalText(prefData.additional2Prefix, prefData.additional2Suffix, prefData.additional2Format,
                    AbstractWidget.formatInfoText(prefData.additional2Type, audio, editCount, context, playCount)
                )
            )

            AbstractWidget.updateAlbumCover(originalCover, views, prefData.coverTintColor, prefData.showCover)

            // setTextViewTextSize on RemoteViews needs API 16, so older devices keep the layout's
            // sizes. The stored size is an offset from 14sp, so 0 gives 14sp and -2 gives 12sp.
            if (Build.VERSION.SDK_INT >= 16) {
                views.setTextViewTextSize(R.id.widgetAdditional1, TypedValue.COMPLEX_UNIT_SP, (prefData.additional1TextSize + 14).toFloat())
                views.setTextViewTextSize(R.id.widgetAdditional2, TypedValue.COMPLEX_UNIT_SP, (prefData.additional2TextSize + 14).toFloat())
            }

            views.setTextColor(R.id.widgetAdditional1, prefData.additional1Color)
            views.setTextColor(R.id.widgetAdditional2, prefData.additional2Color)
            // Loop and shuffle icons share one tint from iconColor.
            views.setInt(R.id.widgetLoop, "setColorFilter", prefData.iconColor)
            views.setInt(R.id.widgetShuffle, "setColorFilter", prefData.iconColor)

        }

        fun buildRemoteViews(context: Context, prefData: WidgetPrefData, audio: AbsAudio,
                             playCount: Int, editCount: Int, originalCover: Bitmap?): RemoteViews {
            val views: RemoteViews
            // A fresh RemoteViews is made on every call, so every view state is set again below.
            views = RemoteViews(context.packageName, R.layout.widget_4x2)
            AbstractWidget.setShuffleAndLoopClicks(views, context, widgetName)
            AbstractWidget.updateLoopButton(views)
            AbstractWidget.updateShuffleButton(views)
            fillViews(context, views, audio, prefData, playCount, editCount, originalCover)
            AbstractWidget.updatePlayButton(views)
            AbstractProgressWidget.updateProgress(views, prefData)
            // Receives WPref4x2Activity and widgetName for the widget's click intents.
            AbstractWidget.setClickIntents(views, context, WPref4x2Activity::class.java, widgetName)
            return views
        }
    }
}
