/*
 * Contract for an entry: playable flag, artist, album, cover, thumbnail, placeholder attribute,
 * cover-URL stream and a bindState hook.
 */
package air.stellio.player.Datas

import air.stellio.player.Datas.states.AbsState
import io.reactivex.Observable

interface DataItem : DataBase {
    val placeholderAttr: Int
    val coverUrlObservable: Observable<String>?
    val isPlayable: Boolean
    val artist: String?
    val albumName: String?
    val cover: String?
    val thumbnail: String?
    fun bindState(state: AbsState<*>)
}
