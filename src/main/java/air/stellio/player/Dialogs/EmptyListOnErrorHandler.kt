/*
 * Rx error mapper that swallows any Throwable and lets the stream go on with a single empty
 * LyricsData list.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object EmptyListOnErrorHandler : Function<Throwable, ObservableSource<List<LyricsData>>> {
    override fun apply(it: Throwable) =
        Observable.just(emptyList<LyricsData>())
}
