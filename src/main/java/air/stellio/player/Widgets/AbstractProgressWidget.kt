/*
 * Fills a widget's elapsed-time label, total-time label and progress bar from the player's current
 * position and duration. Both labels use the widget's count-text style; Widget4x1_1 calls
 * updateProgress after its other views are filled.
 */
package air.stellio.player.Widgets

import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.MediaUtils
import android.widget.RemoteViews

abstract class AbstractProgressWidget : AbstractWidget() {
    companion object {
        fun updateProgress(views: RemoteViews, data: WidgetPrefData) {
            val elapsedSeconds = PlayingService.player.position
            val totalSeconds = PlayingService.player.duration
            views.setTextViewText(R.id.textElapsed, PlayingService.styleText(data.countBold, data.countItalic, data.countFont, MediaUtils.formatSeconds(elapsedSeconds)))
            views.setTextViewText(R.id.textTotal, PlayingService.styleText(data.countBold, data.countItalic, data.countFont, MediaUtils.formatSeconds(totalSeconds)))
            // The bar's range is 0 to 2000, so 30 of 120 seconds gives 2000 * 30 / 120 = 500. A
            // zero duration shows 0 rather than dividing by zero.
            views.setProgressBar(R.id.progressBar, 2_000, if (totalSeconds == 0) 0 else 2_000 * elapsedSeconds / totalSeconds, false)
        }
    }
}
