/*
 * Runs the context-menu actions for a list of local library rows, where each action works on the
 * audios behind one row. toListPosition turns a row position into a child LocalState, and
 * getAudiosAt reads that state's audio list. handleMenuItem then plays or queues those audios,
 * adds them to a playlist, edits covers or opens the tag editor. The info action may first ask for
 * folder access; onActivityResult then reopens the tag editor for the saved position.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.R
import air.stellio.player.Datas.Searchable
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.CoversDialog
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.Dialogs.TagsDialog
import air.stellio.player.Dialogs.ToPlaylistDialog
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.local.AbsAlbumArtistFragment
import air.stellio.player.Helpers.ActivityResultHandler
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.ToastManager
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.menu.LocalSection
import air.stellio.player.menu.toArrayList

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.widget.PopupMenu

open class SingleActionLocalController<DATA: LocalDataItem>(
    fragment: BaseFragment,
    private val originalState: LocalState,
    protected var list: List<DATA>?
) : AbsContextMenuController(
    fragment
), ActivityResultHandler {

    /**
     * A TagsDialog that is already attached under the tag "TagsDialog" gets the same reload
     * callback that showTagsDialog sets, so that saving tags in it also reloads an
     * AbsAlbumArtistFragment.
     */
    init {
        (fragment.fragmentManager
            ?.findFragmentByTag("TagsDialog") as TagsDialog?)
            ?.resultCallback = { _, _ ->
                (fragment as? AbsAlbumArtistFragment<*, *>)?.loadData()
            }
    }

    fun setItems(items: List<DATA>?) {
        this.list = items
    }

    protected open fun handleMenuItem(itemId: Int, position: Int): Boolean {
        // When a row has no audio list, every action is reported as unhandled.
        val audios = getAudiosAt(position)
            ?: return false

        when (itemId) {
            R.id.itemPlayAll -> {
                // An empty list returns false instead of starting playback.
                if (audios.size() == 0) {
                    return false
                }
                fragment.mainActivity!!.playAudios(
                    audios,
                    0, false, true, true
                )
            }
            R.id.itemPlayNext -> fragment.mainActivity!!.playNext(audios.items)
            R.id.itemPlayLater -> fragment.mainActivity!!.playLater(audios.items)
            R.id.itemToPlaylist -> {
                // Without a fragment manager the click is still consumed, but no dialog is shown.
                val fragmentManager = fragmentManager
                    ?: return true

                ToPlaylistDialog.newInstance(ArrayList(audios.items)).show(
                    fragmentManager,
                    "ToPlaylistDialog"
                )
            }
            R.id.itemCover -> {
                CoversDialog
                    .newInstance(
                        ArrayList(audios.items),
                        arrayListOf(position),
                        false,
                        originalState.isAlbumsTopSorted)
                    .show(fragment.fragmentManager!!, CoversDialog::class.java.simpleName)
            }
            R.id.itemInfo -> {
                // The rows' file names give the first storage path. If checkFolderAccess returns
                // false for it, the tag editor is not opened yet. The position is passed as the
                // callback value so that onActivityResult can open the editor later.
                val itemIds = audios.items.map { it.fileName }
                val folder = MultipleActionLocalController.findFirstStoragePath(itemIds)

                if (folder != null &&
                    !MultipleActionLocalController.checkFolderAccess(
                        folder,
                        SingleActionLocalListController.getInfoRequestCode(),
                        fragment,
                        position)) {
                    return true
                }

                showTagsDialog(position)
            }
            else -> return false
        }
        return true
    }

    override fun getStateType() = LocalPlugin.pluginId

    fun canUseActions(): List<DATA>? = list

    val state: LocalState
        get() = originalState

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only an OK result carrying the info request code is consumed. parseCallback returns the
        // position that was stored when access was requested, and the tag editor opens for that
        // position.
        if (resultCode == Activity.RESULT_OK && requestCode == SingleActionLocalListController.getInfoRequestCode()) {
            FoldersChooserDialog
                .parseCallback(data, fragment)
                ?.let {
                    showTagsDialog(it.callbackInt!!)
                }
            return true
        }
        return false
    }

    open fun getAudiosAt(position: Int): LocalAudios? =
        toListPosition(position)?.currentAudioList as LocalAudios?

    override fun inflateQueueMenu(popupMenu: PopupMenu, position: Int) {
        super.inflateQueueMenu(popupMenu, position)
        popupMenu.inflate(R.menu.action_local)
    }

    override fun populateMenu(menu: Menu, position: Int) {
        super<AbsContextMenuController>.populateMenu(menu, position)
        // The cover and info items stay only when the row has at least one audio. A null or empty
        // audio list removes both items.
        if (getAudiosAt(position)?.items?.takeIf { it.isNotEmpty() } != null) {
            return
        }
        menu.removeItem(R.id.itemCover)
        menu.removeItem(R.id.itemInfo)
    }

    override fun onMenuItemSelected(itemId: Int, position: Int): Boolean {
        if (super.onMenuItemSelected(itemId, position)) {
            return true
        }
        // The superclass gets the first chance to handle the item. Only the items it does not
        // handle are blocked during a media scan, with a wait toast and a false result.
        if (MediaScanner.isScanning) {
            ToastManager.showPleaseWait()
            return false
        }
        return handleMenuItem(itemId, position)
    }

    protected open fun toListPosition(position: Int): LocalState? {
        // A null list or an out-of-range position gives null, so getAudiosAt also returns null.
        val newItem = list?.getOrNull(position) ?: return null
        val oldItem = originalState.item
        // A top-level section maps to its inner section. For example, a row in album becomes
        // albumInner with that row's title. Any other section is kept unchanged. Filter, path,
        // scroll data and param are copied from originalState.
        val item = when (oldItem) {
            LocalSection.artist -> LocalSection.artistInner
            LocalSection.folders -> LocalSection.entryFolder
            LocalSection.genre -> LocalSection.genreInner
            LocalSection.album -> LocalSection.albumInner
            LocalSection.playlist -> LocalSection.playlistInner
            else -> originalState.item
        }
        return LocalState(
            item = item,
            title = newItem.title,
            filter = originalState.filter,
            path = originalState.path,
            previousFilter = originalState.previousFilter,
            addValue = originalState.addValue,
            scrollPositionList = originalState.scrollPositionList,
            scrollPaddingTopList = originalState.scrollPaddingTopList,
            param = originalState.param
        )
    }

    protected fun showTagsDialog(position: Int) {
        val item = getAudiosAt(position) ?: return
        val dialog = TagsDialog.newInstance(
            item.items.toArrayList(),
            ArrayList()
        )
        // After tags are saved, only an AbsAlbumArtistFragment reloads its data; other fragments
        // are left as they are.
        dialog.resultCallback = { _, _ ->
            (fragment as? AbsAlbumArtistFragment<*, *>)?.loadData()
        }
        dialog.show(
            fragment.fragmentManager!!,
            TagsDialog::class.java.simpleName
        )
    }

    /**
     * Unlike toListPosition, this uses get. With a non-null list, an out-of-range position throws
     * instead of returning null.
     */
    override fun getItemData(position: Int): Searchable? = list?.get(position)
}
