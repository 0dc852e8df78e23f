/*
 * Rx onError mapper: whatever the Throwable, it returns an Observable of one empty LyricsData
 * list, and the error goes no further.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.json.LyricsData

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object EmptyListOnErrorHandler4 :
    Function<Throwable, ObservableSource<List<LyricsData>>> {
    override fun apply(it: Throwable) =
        Observable.just(emptyList<LyricsData>())
}
