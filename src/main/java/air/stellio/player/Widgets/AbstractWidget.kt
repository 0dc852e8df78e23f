/*
 * Shared base for the home-screen widget providers. Its companion holds static helpers that write
 * player state (play, shuffle and loop icons), track text, colors and the album cover into a
 * RemoteViews. Other helpers bind taps to PendingIntents aimed at PlayingService or at activities.
 * Each concrete widget builds its views by calling these helpers in turn, reading live state from
 * PlayingService and styling from WidgetPrefData. When the system asks for an update, onUpdate
 * either broadcasts a refresh request to the running service or redraws the widgets itself through
 * WidgetHelper.
 */
package air.stellio.player.Widgets

import air.stellio.player.Activities.NotifPrefActivity
import air.stellio.player.App
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Helpers.WidgetHelper
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.CoverUtils
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

abstract class AbstractWidget : AppWidgetProvider() {

    companion object {
        /**
         * A byte budget for covers: the display's pixel count times 2, computed once on first use.
         * For example, 1080x1920 gives 4,147,200, and scaleCover compares a bitmap's memory size
         * against it.
         */
        val screenBytes by lazy { App.instance.resources.displayMetrics.run { heightPixels * widthPixels } * 2 }

        fun updateShuffleButton(views: RemoteViews) {
            views.setImageViewResource(R.id.widgetShuffle, if (PlayingService.isShuffleEnabled) R.drawable.shuffle_active_si else R.drawable.shuffle_si)
        }

        fun updateLoopButton(views: RemoteViews) {
            val loop = PlayingService.loop
            // Any loop mode not listed, including the default, falls back to loop_1_widget.
            val drawable = when (loop) {
                Loop.List -> R.drawable.loop_2_widget
                Loop.Track -> R.drawable.loop_3_widget
                Loop.NextStop -> R.drawable.loop_4_widget
                Loop.NextList -> R.drawable.loop_5_widget
                else -> R.drawable.loop_1_widget
            }

            views.setImageViewResource(R.id.widgetLoop, drawable)
        }

        /**
         * A true value shows the pause drawable and false shows the play drawable. When no value
         * is passed, the service's current playing state is used.
         */
        fun updatePlayButton(views: RemoteViews, play: Boolean = PlayingService.isPlaying) {
            views.run {
                setImageViewResource(R.id.widgetPlay, if (play) R.drawable.dr_widget_pause else R.drawable.dr_widget_play)
            }
        }

        /**
         * Each line's text comes from formatInfoText using the info type chosen in prefs, then
         * gets the user's bold, italic and font through styleText. Each offset is added to the
         * saved size in sp, so a layout can enlarge its text; for example, size 4 plus offset 12
         * gives 16sp.
         */
        fun updateArtistAndTitle(
                context: Context,
                views: RemoteViews,
                playingAudio: AbsAudio,
                prefs: WidgetPrefData,
                position: Int,
                count: Int,
                artistSizeOffset: Int,
                titleSizeOffset: Int) {
            views.setTextViewText(R.id.widgetArtist, PlayingService.styleText(prefs.artistBold, prefs.artistItalic, prefs.artistFont,
                    formatInfoText(prefs.artistInfoType, playingAudio, count, context, position)))
            views.setTextViewText(R.id.widgetTitle, PlayingService.styleText(prefs.titleBold, prefs.titleItalic, prefs.titleFont,
                    formatInfoText(prefs.titleInfoType, playingAudio, count, context, position)))

            // setTextViewTextSize needs API 16, so older devices keep the sizes defined in the
            // layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.widgetArtist, TypedValue.COMPLEX_UNIT_SP, prefs.artistSize + artistSizeOffset)
                views.setTextViewTextSize(R.id.widgetTitle, TypedValue.COMPLEX_UNIT_SP, prefs.titleSize + titleSizeOffset)
            }
            views.setInt(R.id.widgetArtist, "setTextColor", prefs.artistColor)
            views.setInt(R.id.widgetTitle, "setTextColor", prefs.titleColor)
        }

        /**
         * Follows the artist and title pattern for the counter line, but also applies the count
         * size and color to the elapsed and total labels, so all three share one style.
         */
        fun updateCount(context: Context, views: RemoteViews, playingAudio: AbsAudio, prefs: WidgetPrefData, position: Int, count: Int, sizeOffset: Int) {
            views.setTextViewText(R.id.textCount, PlayingService.styleText(prefs.countBold, prefs.countItalic, prefs.countFont,
                    formatInfoText(prefs.countInfoType, playingAudio, count, context, position)))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.textCount, TypedValue.COMPLEX_UNIT_SP, prefs.countSize + sizeOffset)
                views.setTextViewTextSize(R.id.textElapsed, TypedValue.COMPLEX_UNIT_SP, prefs.countSize + sizeOffset)
                views.setTextViewTextSize(R.id.textTotal, TypedValue.COMPLEX_UNIT_SP, prefs.countSize + sizeOffset)
            }
            views.setInt(R.id.textCount, "setTextColor", prefs.countColor)
            views.setInt(R.id.textElapsed, "setTextColor", prefs.countColor)
            views.setInt(R.id.textTotal, "setTextColor", prefs.countColor)
        }

        fun updateColors(views: RemoteViews, prefs: WidgetPrefData) {
            // The background color is split in two: its alpha goes to setAlpha, while the color
            // filter gets the same color made opaque. For example, 0x80FF0000 becomes alpha 128
            // and filter 0xFFFF0000.
            views.setInt(R.id.imageBackground, "setAlpha", Color.alpha(prefs.backgroundColor))
            views.setInt(R.id.imageBackground, "setColorFilter", ColorUtils.withAlpha(prefs.backgroundColor, 255))
            views.setInt(R.id.widgetNext, "setColorFilter", prefs.buttonsColor)
            views.setInt(R.id.widgetPlay, "setColorFilter", prefs.buttonsColor)
            views.setInt(R.id.widgetPrevious, "setColorFilter", prefs.buttonsColor)
        }

        fun setShuffleAndLoopClicks(views: RemoteViews, context: Context, widgetName: String?) {
            // Shuffle and loop taps use plain service PendingIntents (foregroundService = false)
            // aimed at PlayingService, each tagged with the widget name.
            val thisWidget = ComponentName(context, PlayingService::class.java)

            views.setOnClickPendingIntent(R.id.widgetShuffle, createServiceIntent(context, "air.stellio.player.action.shuffle", thisWidget, false, widgetName))
            views.setOnClickPendingIntent(R.id.widgetLoop, createServiceIntent(context, "air.stellio.player.action.loop", thisWidget, false, widgetName))
        }

        fun formatInfoText(type: Int, playingAudio: AbsAudio, count: Int, context: Context, position: Int): String {
            // Type 11 is built here as position + 1, the R.string.of text, then count, so position
            // 4 of 20 gives "5 <of> 20". Every other type is handled by
            // NotifPrefActivity.getInfoText.
            return if (type == 11) {
                (position + 1).toString() + " " + context.getString(R.string.of) + " " + count
            } else {
                NotifPrefActivity.getInfoText(type, playingAudio, count, position)
            }
        }

        /**
         * Returns null for null input and the original bitmap when no limit applies. Otherwise it
         * returns a copy scaled to a smaller target width.
         */
        fun scaleCover(src: Bitmap?): Bitmap? {
            if (src == null) return null
            // The bitmap's memory size is rowBytes times height. When it reaches screenBytes, the
            // target width shrinks in proportion; for example, 8,000,000 bytes against a budget of
            // 4,000,000 with width 2000 gives about 999.
            var size = src.rowBytes * src.height
            var scaledSize = 0
            val coverWidth = src.width
            if (size >= screenBytes) {
                scaledSize = ((screenBytes - 20.0) / size.toDouble() * coverWidth.toDouble()).toInt()
            }
            val width = PlayingService.maxCoverSize()
            // Shrink covers that are noticeably wider than the maximum cover size
            if (coverWidth > width + 10) {
                // When both the byte limit and the width limit apply, the smaller target wins.
                scaledSize = if (scaledSize > 0)
                    Math.min(scaledSize, width)
                else
                    width
            }
            // scaledSize stays 0 when neither limit triggered, so src is returned unchanged.
            return if (scaledSize > 0) CoverUtils.scaleBitmap(src, scaledSize) else src
        }

        /**
         * When visible is false, the cover view is hidden with GONE. Otherwise a real bitmap is
         * drawn, or for null the fallback drawable is drawn, tinted with fallbackTintColor.
         */
        fun updateAlbumCover(bitmap: Bitmap?, views: RemoteViews, fallbackTintColor: Int, visible: Boolean) {
            if (visible) {
                views.setInt(R.id.widgetAlbum, "setVisibility", View.VISIBLE)
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.widgetAlbum, bitmap)
                    // A color filter of 0 clears any tint, so a real cover is drawn in its own
                    // colors.
                    views.setInt(R.id.widgetAlbum, "setColorFilter", 0)

                } else {
                    views.setImageViewResource(R.id.widgetAlbum, R.drawable.fallback_cover_widget)
                    views.setInt(R.id.widgetAlbum, "setColorFilter", fallbackTintColor)
                }
            } else {
                views.setInt(R.id.widgetAlbum, "setVisibility", View.GONE)
            }
        }

        /**
         * The request code hashes the action plus the widget name, so each action of each widget
         * gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of any existing
         * match.
         */
        fun createServiceIntent(context: Context, action: String, componentName: ComponentName, foregroundService: Boolean = true, myBroadcastReceiver: String?): PendingIntent {
            val intent = Intent(action)
            intent.component = componentName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The widget name, which may be null, travels under "_from_widget".
            intent.putExtra("_from_widget", myBroadcastReceiver)
            // getForegroundService is used only on API 26 and up when foregroundService is true.
            // The service started this way must call startForeground promptly; otherwise a plain
            // service PendingIntent is built.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foregroundService) {
                PendingIntent.getForegroundService(context, (action + myBroadcastReceiver).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getService(context, (action + myBroadcastReceiver).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }

        /**
         * Play, next and previous start service actions, which are foreground-capable by default.
         * widgetRight opens the given settings activity with "from_user" set to true, and both the
         * cover and the background open MainActivity.
         */
        fun setClickIntents(views: RemoteViews, context: Context, wprefActivity: Class<*>, myBroadcastReceiver: String?) {
            // Setup listeners
            val thisWidget = ComponentName(context, PlayingService::class.java)
            views.setOnClickPendingIntent(R.id.widgetPlay, createServiceIntent(context, "air.stellio.player.action.play", thisWidget, myBroadcastReceiver = myBroadcastReceiver))
            views.setOnClickPendingIntent(R.id.widgetNext, createServiceIntent(context, "air.stellio.player.action.next", thisWidget, myBroadcastReceiver = myBroadcastReceiver))
            views.setOnClickPendingIntent(R.id.widgetPrevious, createServiceIntent(context, "air.stellio.player.action.previous", thisWidget, myBroadcastReceiver = myBroadcastReceiver))

            val wprefIntent = Intent(context, wprefActivity)
            wprefIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            wprefIntent.putExtra("from_user", true)
            // The request code is the activity class's hash, which gives each settings activity
            // its own PendingIntent.
            views.setOnClickPendingIntent(R.id.widgetRight,
                    PendingIntent.getActivity(context, wprefActivity.hashCode(), wprefIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            val micon = Intent(context, MainActivity::class.java)
            if (myBroadcastReceiver != null) micon.putExtra("_from_widget", myBroadcastReceiver)
            // Concatenating a null name with "act" gives "nullact", so a request code exists even
            // without a widget name.
            val pendingMicon = PendingIntent.getActivity(context, (myBroadcastReceiver + "act").hashCode(), micon, PendingIntent.FLAG_UPDATE_CURRENT)

            views.setOnClickPendingIntent(R.id.widgetAlbum, pendingMicon)
            views.setOnClickPendingIntent(R.id.imageBackground, pendingMicon)

        }

    }

    /**
     * Runs when the system asks for these widgets to be redrawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        if (PlayingService.isRunning()) {
            // When player service is active request refresh
            context.sendBroadcast(Intent("air.stellio.player.action.update_widget"))
        } else {
            // No service currently running, update the widgets directly
            WidgetHelper.updateWidgetOnly(context)
        }
    }
}
