/*
 * Handles a tap on a lyrics item's save control. It first cancels pending requests and shows
 * loading, then expands lyrics that are already present or saves new ones.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData
import air.stellio.player.Utils.Errors

import android.view.View

internal class SaveClickListener(
    private val dialog: LyricsDialog,
    private val hasLyrics: Boolean,
    private val isTagLyrics: Boolean,
    private val data: LyricsData
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.run {
            disposeRequests()
            showLoading()
            if (hasLyrics) {
                // isTagLyrics decides which expand routine receives the data.
                if (isTagLyrics) {
                    expandLyricsTag(data, isTagLyrics)
                } else {
                    expandLyricsVkOrCache(data)
                }
            } else {
                // The second lambda hides loading and shows the saved item, and the third toasts
                // the error.
                val baseSaveAction = doAsync({
                    lyricsManager.saveLyricsAll(data)
                }, {
                    hideLoadingDelayed()
                    showLyricsItemAt(data)
                }, {
                    Errors.toastErrorHandler(it)
                })
                // The same save action is passed for both action slots, together with task index 3
                // and the lyrics text.
                doWithSdcardAccess(baseSaveAction, baseSaveAction, 3, data.lyrics)
            }
        }
    }
}
