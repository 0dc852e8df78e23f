package air.stellio.player.Datas

import io.reactivex.Observable

/**
 * Defaults are an empty title stream, playable, and no artist or images.
 */
abstract class AbsDataItem : DataItem {
    override val titleObservable: Observable<String>
        get() = Observable.just("")

    override fun isPlayable() = true
    override fun getArtist(): String? = null
    override fun getCover(): String? = null
    override fun getThumbnail(): String? = null
}
