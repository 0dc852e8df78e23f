/*
 * Error fallback for an Rx stream: any Throwable is replaced by one emission of an empty
 * LyricsData list, so the stream completes normally.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object EmptyListOnErrorHandler2 :
    Function<Throwable, ObservableSource<List<LyricsData>>> {
    override fun apply(it: Throwable) =
        Observable.just(emptyList<LyricsData>())
}
