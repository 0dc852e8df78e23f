/*
 * Gives DataItem implementations defaults: playable, no artist, cover or thumbnail, and a
 * cover-URL Observable emitting one empty string.
 */
package air.stellio.player.Datas

import io.reactivex.Observable

abstract class AbsDataItem : DataItem {
    override val coverUrlObservable: Observable<String>?
        get() = Observable.just("")

    override val isPlayable: Boolean get() = true
    override val artist: String? get() = null
    override val cover: String? get() = null
    override val thumbnail: String? get() = null
}
