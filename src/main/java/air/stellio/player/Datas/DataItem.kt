package air.stellio.player.Datas

import air.stellio.player.Datas.states.AbsState
import io.reactivex.Observable

/**
 * A list entry that exposes its position, metadata and a way to bind state.
 */
interface DataItem : DataBase {
    val index: Int
    val titleObservable: Observable<String>
    fun isPlayable(): Boolean
    fun getArtist(): String?
    fun getAlbumName(): String?
    fun getCover(): String?
    fun getThumbnail(): String?
    fun bindState(state: AbsState<*>)
}
