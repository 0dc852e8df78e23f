/*
 * Replaces a failed lyrics source with a single empty LyricsData list, so code that combines
 * sources still gets a value from it.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object EmptyListOnErrorHandler5 :
    Function<Throwable, ObservableSource<List<LyricsData>>> {
    override fun apply(it: Throwable) =
        Observable.just(emptyList<LyricsData>())
}
