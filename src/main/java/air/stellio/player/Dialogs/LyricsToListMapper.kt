/*
 * Wraps one LyricsData in a one-item list, or returns an empty list when isBlank is true, so blank
 * results add nothing downstream.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData

import io.reactivex.functions.Function

internal object LyricsToListMapper : Function<LyricsData, List<LyricsData>> {
    override fun apply(it: LyricsData) =
        toLyricsList(it)

    private fun toLyricsList(it: LyricsData) =
        if (it.isBlank) {
            emptyList<LyricsData>()
        } else {
            listOf(it)
        }
}
