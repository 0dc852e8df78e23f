/*
 * Turns any upstream error into an Observable emitting just an empty LyricsData list, so
 * subscribers see no results instead of a failure.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object EmptyListOnErrorHandler3 :
    Function<Throwable, ObservableSource<List<LyricsData>>> {
    override fun apply(it: Throwable) =
        Observable.just(emptyList<LyricsData>())
}
