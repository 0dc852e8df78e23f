/*
 * Handles the context-menu actions for playlist rows: deleting a playlist after confirmation,
 * renaming it, and building the LocalState used to open it. The confirmation and rename dialogs
 * come from DialogActionController. getSureCallback maps the confirmation key to deletion, and
 * createPlaylist is where a rename is stored. Both change the database and then call
 * setScrollTracking on the fragment. With hideEditActions set, row 0 loses its delete and rename
 * items.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.Datas.local.PlaylistData
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.view.Menu
import android.widget.PopupMenu

import io.reactivex.Observable

class SingleActionPlaylistController(
    fragment: BaseFragment,
    originalState: LocalState,
    list: List<PlaylistData>,
    private val hideEditActions: Boolean
) : DialogActionController<PlaylistData>(fragment, originalState, list) {
    /**
     * Confirmations under any other key do nothing.
     */
    override fun getSureCallback(key: String): (Int) -> Unit {
        return { id ->
            if (key == deletePlaylistKey) {
                deletePlaylist(id)
            }
        }
    }

    /**
     * The lookup runs only when the Observable is subscribed, on whatever scheduler the caller
     * applies.
     */
    override fun checkNameExists(pls: String): Observable<Boolean> {
        return Observable.fromCallable { playlistDB.playlistExists(pls) }
    }

    override fun createPlaylist(pls: String) {
        // Here "create" renames the playlist whose id is in fileToRename. That value must be a numeric
        // string, as showRenameDialog receives id.toString().
        playlistDB.renamePlaylist(fileToRename!!.toLong(), pls)
        (fragment as AbsListFragment<*, *, *>).setScrollTracking()
    }

    /**
     * For example, row 3 with sourceId 15 and selected true gives path "15" and addValue 1.
     * SingleActionLocalListController then offers "delete track" and parses "15" back with toLong.
     */
    override fun toListPosition(caller: Int): LocalState? {
        val state = super.toListPosition(caller)

        state?.let {
            it.path = list!![caller].sourceId.toString()
            it.addValue = if (list!![caller].selected) 1 else 0
        }

        return state
    }

    /**
     * The cast throws if the fragment is not an AbsListFragment.
     */
    protected fun deletePlaylist(position: Int) {
        val playlist = list!![position]
        playlistDB.deletePlaylist(playlist.sourceId)
        (fragment as AbsListFragment<*, *, *>).setScrollTracking()
    }

    override fun inflateQueueMenu(menu: PopupMenu, position: Int) {
        super.inflateQueueMenu(menu, position)
        menu.inflate(R.menu.action_local_playlist)
    }

    /**
     * The parent class handles the menu item first. Here `caller` is the menu item id and
     * `menuCallerId` is the row index.
     */
    override fun handleMenuItem(caller: Int, menuCallerId: Int): Boolean {
        if (super.handleMenuItem(caller, menuCallerId)) {
            return true
        }

        when (caller) {
            R.id.itemDeleteList -> {
                showSureDialog(
                        menuCallerId,
                        deletePlaylistKey,
                        ResourcesHelper.getString(R.string.delete_playlist)
                )
            }
            R.id.itemEditAlbum -> {
                val title = list!![menuCallerId].title
                showRenameDialog(
                        2,
                        title,
                        list!![menuCallerId].sourceId.toString(),
                        playlistDB.countModifiablePlaylists()
                )
            }
            else -> return false
        }

        return true
    }

    override fun populateMenu(menu: Menu, position: Int) {
        super.populateMenu(menu, position)

        // Only row 0 is affected, and only when hideEditActions is set.
        if (hideEditActions && position == 0) {
            menu.removeItem(R.id.itemDeleteList)
            menu.removeItem(R.id.itemEditAlbum)
        }
    }

    companion object {
        private val deletePlaylistKey = "deletePlaylstNoAsk"
    }

}
