package air.stellio.player.Fragments.local

import air.stellio.player.Datas.local.CursorList
import air.stellio.player.Datas.local.PlaylistData
import air.stellio.player.Fragments.AbsPlaylistFragment
import air.stellio.player.Helpers.PlaylistRepository
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.actioncontroller.SingleActionPlaylistController
import air.stellio.player.menu.LocalSection
import android.view.View
import android.widget.AdapterView
import io.reactivex.Observable

/**
 * The local playlists; "new playlist" creates an empty one, picking one opens its tracks.
 */
class PlaylistFragment : AbsPlaylistFragment() {

    /** The New playlist dialog's count: the playlists listed. */
    override val layoutResId: Int
        get() = adapter?.count ?: 0

    override fun createSource(): Observable<CursorList<PlaylistData>> =
            Observable.fromCallable {
                CursorList(
                        { PlaylistData.queryPlaylists(state.filter ?: "", -1) },
                        { cursor -> PlaylistData.fromCursor(cursor, 4)!! },
                        false
                )
            }

    override fun createActionController(data: CursorList<PlaylistData>): AbsContextMenuController =
            SingleActionPlaylistController(this, state, data, state.filter == null)

    override fun checkNameExists(name: String): Observable<Boolean> =
            PlaylistRepository().checkPlaylistName(name)

    override fun createPlaylist(name: String) {
        PlaylistRepository().createPlaylist(name, emptyList())
                .subscribe({ loadData() }, { it.printStackTrace() })
    }

    /** A playlist opens as its track list. */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = adapter?.getItemAt(position) ?: return
        val playlistState = state.clone().also { it.itemId = LocalSection.DEFAULT.playlist() }
        item.bindState(playlistState)
        switchContent(TracksLocalFragment().withState(playlistState), true)
    }

    companion object {
        /** Set while a scan rewrites the library, when playlists must not be created. */
        @Volatile
        var dbIsLock = false
    }
}
