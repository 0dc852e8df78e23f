/*
 * Lists the VK playlists of one owner in a list or grid and lets the user open, create, rename,
 * delete, follow and unfollow them. createSource fetches the playlists through VkApi and saves
 * them to VkDB. If the request fails, it falls back to the saved copy. bindData builds or
 * refreshes PlaylistsAdapter, whose rows get their context menu from createActionController. The
 * create and rename dialogs report back through two callback objects, which onActivityCreated
 * reattaches by fragment tag after recreation. editPosition is kept in the saved state so that a
 * rename still finds its row.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Adapters.AbsItemsAdapter
import air.stellio.player.Datas.Searchable
import air.stellio.player.Dialogs.NewPlaylistDialog
import air.stellio.player.Dialogs.SureDialog
import air.stellio.player.Fragments.AbsPlaylistFragment.PlaylistViewHolder
import air.stellio.player.Fragments.applyRoundedHierarchy
import air.stellio.player.Fragments.clearPictures
import air.stellio.player.Fragments.loadPlaylistCovers
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Fragments.sizeCovers
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.R
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.plugin.VkPlugin

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListView
import android.widget.PopupMenu

import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/**
 * The context menu depends on state.itemId. When itemId is 1, playlists can be renamed and
 * deleted. For any other value, playlists can be added to or removed from the user's own list.
 */
class PlaylistsVkFragment : AbsVkFragment<PlaylistVk, PlaylistsVkFragment.PlaylistsAdapter>() {
    /**
     * Holds a layout id resolved from a theme attribute in initView. Zero means the attribute did
     * not resolve, and initView then skips the grid setup.
     */
    private var gridItemLayout = 0
    override fun isBlockingLoad(): Boolean =
          isSearchEnabled
    private var columnCount5 = 0
    private var columnWidth = 0
    /**
     * editDialogListener reads this to find the playlist that is being renamed.
     */
    val fragmentKey
        get() =  editPosition

    /**
     * Stays -1 until showEditDialog runs. It is saved under "editPosition" so that a dialog
     * restored after recreation still renames the same row.
     */
    private var editPosition = -1

    /**
     * The position is stored before the dialog is shown because the rename callback reads it later
     * through fragmentKey. The "tag_edit" tag lets onActivityCreated find this dialog again.
     */
    private fun showEditDialog(position: Int) {
        editPosition = position

        val name = (adapter as? PlaylistsAdapter)?.getItemAt(position)?.title
        val dialog = NewPlaylistDialog.newInstance(2, name, adapter?.count ?: 0)
        dialog.setCallbacks(editDialogListener)
        dialog.showDialog(activity!!.supportFragmentManager, "tag_edit")
    }

    /**
     * Header cells are ignored. Other positions are converted with toDataPosition before the
     * lookup, so the header cells at the top do not shift which playlist is opened. The new
     * TracksVkFragment receives a copy of the state that carries the playlist's title, id, owner
     * id, access key and followed flag.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if ((adapter as? PlaylistsAdapter)?.isHeaderPosition(position) == true) {
            return
        }
        mainActivity?.adController?.incrementAndShow()

        val playlist: PlaylistVk = adapter!!.run {
            getItemAt(toDataPosition(position))
        }

        val fragment = TracksVkFragment().withState(
                state.copyWith(
                        26,
                        playlist.title,
                        playlist.id,
                        playlist.ownerId.toLong(),
                        playlist.accessKey,
                        playlist.isFollowed
                ))
        mainActivity!!.run {
            slidingMenu.touchModeAbove = 1
        }
        // The scroll position is copied into the new fragment's arguments before switchContent
        // shows it.
        fragment.putArgs { transferScrollPosition(this) }
        switchContent(fragment, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("editPosition", editPosition)
    }

    /**
     * The callback objects are fields of this fragment instance, so a dialog restored by the
     * FragmentManager would otherwise have no listener. The dialogs are looked up by the same tags
     * they were shown with and are given this instance's listeners.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            editPosition = savedInstanceState.getInt("editPosition", -1)
            (activity!!.supportFragmentManager.findFragmentByTag("tag_create") as? NewPlaylistDialog)?.run {
                setCallbacks(createDialogListener)
            }
            (activity!!.supportFragmentManager.findFragmentByTag("tag_edit") as? NewPlaylistDialog)?.run {
                setCallbacks(editDialogListener)
            }
        }
    }

    /**
     * The column count and padding are read only when a grid layout resolved. setupGridView
     * returns the column width, which bindData later hands to the adapter as the item width.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        gridItemLayout = ResourcesHelper.resolveAttrResourceId(R.attr.list_playlist_grid_item, activity!!)
        super.initView(view, savedInstanceState)
        if (gridItemLayout != 0) {
            this.columnCount5 = context!!.resources.getInteger(R.integer.list_grid_column_count_playlist).also {
                val padding = context!!.resources.getDimension(R.dimen.playlist_distance_ver_hor).toInt()
                columnWidth = setupGridView(it, padding, padding)
            }
        }
    }

    /**
     * When itemId is 1, the title is the My_music string. Otherwise the title comes from
     * state.displayTitle, and the icon is chosen by whether itemId is 13.
     */
    override fun updateSubtitle() {
        if (state.itemId == 1) {
            setActionBarTitle(ResourcesHelper.getString(R.string.My_music), R.attr.menu_ic_music)
        } else {
            val icon = if (state.itemId == 13) R.attr.menu_ic_group else R.attr.menu_ic_friend
            setActionBarTitle(state.displayTitle.orEmpty(), icon)
        }
    }

    override val isBottomPaddingEnabled: Boolean
        get() = true

    /**
     * On success, the list is written to VkDB before it is emitted, so the cache matches the last
     * fetch. On any error, the saved playlists for the same owner are read instead. If
     * getPlaylistsByOwner returns null, the original error is thrown again and reaches the
     * subscriber.
     */
    override fun createSource(): Observable<List<PlaylistVk>> {
        return VkApi.getUserAllPlaylists(state.effectiveOwnerId)
                .map(Function<List<PlaylistVk>, List<PlaylistVk>> { playlists: List<PlaylistVk> ->
                    VkDB.instance.savePlaylists(state.effectiveOwnerId, playlists)
                    playlists
                })
                .onErrorResumeNext(Function<Throwable, ObservableSource<out List<PlaylistVk>>> {
                    // Fall back to the cached playlists, rethrowing the error if there are none
                    Observable.fromCallable {
                        VkDB.instance.getPlaylistsByOwner(state.effectiveOwnerId) ?: throw it
                    }
                })
    }

    /**
     * Listener for the create dialog shown from the options menu under "tag_create".
     */
    private val createDialogListener = object : NewPlaylistDialog.PlaylistCallbacks {
        // Does a case-insensitive match against every loaded title. For example, "Rock" matches an
        // existing "rock". With no adapter it reports false.
        override fun checkNameExists(name: String): Observable<Boolean> {
            return Observable.fromCallable {
                with(adapter ?: return@fromCallable false) {
                    (0 until getDataCount()).any {
                        getItemAt(it).title.equals(name, true)
                    }
                }
            }
        }

        // The request runs through io() and is disposed at ON_DESTROY. On success, the new
        // playlist is inserted at data index 0. If the adapter is gone by then, the result is
        // dropped.
        override fun createPlaylist(name: String) {
            VkApi.addPlaylist(name)
                    .io()
                    .bindUntilEvent(this@PlaylistsVkFragment, Lifecycle.Event.ON_DESTROY)
                    .subscribe({
                        (adapter ?: return@subscribe).insertPlaylistAt(it, 0)
                    }, Errors.toastErrorHandler)
        }

    }

    /**
     * Listener for the rename dialog shown by showEditDialog under "tag_edit".
     */
    private val editDialogListener = object : NewPlaylistDialog.PlaylistCallbacks {
        override fun checkNameExists(name: String): Observable<Boolean> = Observable.fromCallable { false }

        // The playlist is looked up at fragmentKey before the request starts. On success, its
        // title is changed in place and the adapter is told to redraw, so no reload is needed.
        override fun createPlaylist(name: String) {
            with(adapter!!) {
                getItemAt(fragmentKey)
            }.let { playlist ->
                VkApi.renamePlaylist(playlist, name)
                        .io()
                        .bindUntilEvent(this@PlaylistsVkFragment, Lifecycle.Event.ON_DESTROY)
                        .subscribe({
                            playlist.title = name

                            if (adapter != null) {
                                adapter!!.notifyDataSetChanged()
                            }
                        }, Errors.toastErrorHandler)
            }
        }
    }

    /**
     * The dialog receives the number of loaded playlists, or 0 when no adapter exists yet.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemNewPlaylist) {
            val adapter = adapter
            val playlistsCount = if (adapter == null) {
                0
            } else {
                adapter!!.getDataCount()
            }
            val dialog = NewPlaylistDialog.newInstance(1, null, playlistsCount)
            dialog.setCallbacks(createDialogListener)
            dialog.showDialog(activity!!.supportFragmentManager, "tag_create")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private val isSearchEnabled = true
    /**
     * state is read again from the "extra.state" argument each time the menu is built. Extra menu
     * items are added only when itemId is 1.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        state = arguments!!.getParcelable("extra.state")!!

        if (state.itemId == 1) {
            addMenuItems(menu)
        }
    }

    /**
     * The first call creates the adapter, and enables the header only when the main activity shows
     * tabs. Later calls only replace the items. The touch scroll listener is subscribed on every
     * call.
     */
    override fun bindData(data: List<PlaylistVk>) {
        if (adapter == null) {
            adapter = PlaylistsAdapter(activity!!, data, gridItemLayout, columnWidth)
            if (mainActivity?.isWithTabs() == true) {
                adapter!!.enableHeader()
            }
        } else {
            adapter!!.updateItems(data)
        }
        subscribeTouchScrollListener()
    }

    /**
     * Both branches report VkPlugin.pluginPackage as the state type. The first branch reads items
     * from the adapter, and the second reads them from the list passed in.
     */
    override fun createActionController(list: List<PlaylistVk>): AbsContextMenuController {
        if (state.itemId == 1) {
            return object : AbsContextMenuController(this@PlaylistsVkFragment) {
                override fun getItemData(position: Int): Searchable {
                    return adapter!!.getItemAt(position)
                }

                override fun getStateType(): String {
                    return VkPlugin.pluginPackage
                }

                /**
                 * Rename opens the edit dialog. Delete asks for confirmation unless the
                 * "deletePlaylstNoAsk" preference skips it, then calls updateFollowState with true
                 * so the row is removed.
                 */
                override fun onMenuItemSelected(itemId: Int, position: Int): Boolean {
                    when (itemId) {
                        R.id.itemEditAlbum -> {
                            showEditDialog(position)
                            return true
                        }
                        R.id.itemDeleteList -> {
                            SureDialog.showUnlessConfirmed({
                                updateFollowState(it, true)
                            }, this@PlaylistsVkFragment, "deletePlaylstNoAsk",
                                    getString(R.string.delete_playlist), position)
                            return true
                        }
                    }
                    return super.onMenuItemSelected(itemId, position)
                }

                /**
                 * Followed playlists lose the rename entry.
                 */
                override fun populateMenu(menu: Menu, position: Int) {
                    super.populateMenu(menu, position)
                    if (list[position].isFollowed) {
                        menu.removeItem(R.id.itemEditAlbum)
                    }
                }

                /**
                 * Queue actions for this branch come from the action_local_playlist menu.
                 */
                override fun inflateQueueMenu(popupMenu: PopupMenu, position: Int) {
                    popupMenu.inflate(R.menu.action_local_playlist)
                }
            }
        } else {
            return object : AbsContextMenuController(this) {
                override fun getItemData(position: Int): Searchable {
                    return list[position]
                }

                override fun getStateType(): String {
                    return VkPlugin.pluginPackage
                }

                /**
                 * itemToPlaylist and itemDelete both fall through to return true. Every other id
                 * goes to the base controller.
                 */
                override fun onMenuItemSelected(itemId: Int, position: Int): Boolean {
                    when (itemId) {
                        R.id.itemToPlaylist -> {
                            val playlist = adapter!!.getItemAt(position)
                            // A true result marks the playlist as added and shows a success toast.
                            // A false result shows an error toast, and a thrown error goes to the
                            // shared toast handler.
                            VkApi.addOtherPlaylistToMine(playlist)
                                    .io()
                                    .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                                    .subscribe(Consumer {
                                        if (it) {
                                            playlist.isAdded = true
                                            ToastManager.showShort(R.string.successfully)
                                        } else {
                                            ToastManager.showShort(R.string.error)
                                        }
                                    }, Errors.toastErrorHandler)

                        }
                        R.id.itemDelete -> {
                            // Unlike the first branch, this passes false, so the playlist stays in
                            // the list and only its added flag is cleared.
                            SureDialog.showUnlessConfirmed({
                                updateFollowState(it, false)
                            }, this@PlaylistsVkFragment, "deletePlaylstNoAsk",
                                    getString(R.string.delete_playlist), position)
                        }
                        else -> {
                            return super.onMenuItemSelected(itemId, position)
                        }
                    }
                    return true
                }

                /**
                 * One extra entry is added with order 10. It is delete when the playlist is
                 * already added and like otherwise, so the two entries never show together.
                 */
                override fun populateMenu(menu: Menu, position: Int) {
                    super.populateMenu(menu, position)
                    if (list[position].isAdded) {
                        menu.add(0, R.id.itemDelete, 10, ResourcesHelper.getString(R.string.delete_playlist)).apply {
                            setIcon(ResourcesHelper.getDrawableFromAttr(
                                    R.attr.context_menu_ic_delete_playlist, fragment.context!!))
                        }
                    } else {
                        menu.add(0, R.id.itemToPlaylist, 10, ResourcesHelper.getString(R.string.like)).apply {
                            setIcon(ResourcesHelper.getDrawableFromAttr(
                                    R.attr.context_menu_ic_add_my, fragment.context!!))
                        }
                    }
                }

                override fun inflateQueueMenu(popupMenu: PopupMenu, position: Int) {
                }
            }
        }
    }

    /**
     * Both delete and unfollow use the same deletePlaylist request. The flag only decides the
     * local result: true removes the row, false clears isAdded and shows a success toast. A false
     * response from the server shows an error toast.
     */
    private fun updateFollowState(position: Int, deletePlaylistFromView: Boolean) {
        with(adapter!!) {
            getItemAt(position).also { playlist ->
                // The playlist screen unfollows a followed list with this same request
                VkApi.deletePlaylist(playlist)
                        .io()
                        .bindUntilEvent(this@PlaylistsVkFragment, Lifecycle.Event.ON_DESTROY)
                        .subscribe({
                            if (it) {
                                if (deletePlaylistFromView) {
                                    adapter!!.removePlaylistAt(position)
                                } else {
                                    playlist.isAdded = false
                                    ToastManager.showShort(R.string.successfully)
                                }
                            } else {
                                ToastManager.showShort(R.string.error)
                            }
                        }, Errors.toastErrorHandler)
            }
        }
    }

    /**
     * The list is cast to MutableList both for the action controller and in removePlaylistAt and
     * insertPlaylistAt. Those two methods change the items in place rather than replacing the
     * list.
     */
    inner class PlaylistsAdapter(context: Context,
                                 list: List<PlaylistVk>,
                                 private val layoutResId: Int,
                                 private val itemWidth: Int)
        : AbsItemsAdapter<PlaylistVk, PlaylistViewHolder>(context, list,
            createActionController(list as MutableList<PlaylistVk>), listView) {

        /**
         * Each item is forced to the column width, and its covers are sized to match. Taps on the
         * dots view go to the adapter's click handler. The play button is always hidden.
         */
        override fun createViewHolder(position: Int, parent: ViewGroup): PlaylistViewHolder {
            val view = inflateView(layoutResId, parent)

            return PlaylistViewHolder(view).apply {
                view.layoutParams?.width = itemWidth

                applyRoundedHierarchy(imagesHolder)
                sizeCovers(itemWidth, imagesHolder)

                dotsView.setOnClickListener(this@PlaylistsAdapter)
                playView?.visibility = View.GONE
            }
        }

        /**
         * The row position is stored in the dots view's tag so the click handler can tell which
         * playlist was tapped. Covers are cleared before loading because views are reused. The
         * subtitle reads, for example, "12 tracks - " followed by extraInfo, and tracksCount must
         * be non-null.
         */
        override fun bindViewHolder(position: Int, holder: PlaylistViewHolder) {
            holder.let {
                val isCurrent = getSelectedPosition() == position
                holder.itemView.isActivated = isCurrent

                val playlist = getItemAt(position)

                it.dotsView.tag = position

                clearPictures(it.imagesHolder)
                it.titleView.text = playlist.title

                it.subTitleView.text = buildString {
                    append(context.resources.getQuantityString(R.plurals.tracks, playlist.tracksCount!!, playlist.tracksCount))
                    append(" - ")
                    append(playlist.extraInfo)
                }

                loadPlaylistCovers(itemWidth, ArrayList(playlist.covers.toList()), it.imagesHolder, context)
            }
        }

        /**
         * Nothing happens without an action controller. Otherwise the selected position is
         * recorded, and the enclosing row is activated before the item action runs.
         */
        override fun selectItemView(position: Int, view: View) {
            if (getActionController() != null) {
                setSelectedPosition(position)
                // Walk up to the direct child of the list and mark it activated
                var v: View? = view
                // The tapped view may be nested inside the row. The loop climbs to the list's
                // direct child and gives up when a parent is not a ViewGroup.
                while (v != null && v.parent !is AbsListView) {
                    v = if (v.parent is ViewGroup) v.parent as ViewGroup else null
                }
                if (v != null) {
                    v.isActivated = true
                }
                performItemAction(position, view)
            }
        }

        /**
         * When the header is on, it takes one cell per grid column. For example, 3 columns give a
         * header count of 3. A ListView, or no list at all, gives 0.
         */
        override val headerCount: Int
            get() {
                if (isHeaderEnabled()) {
                    return (listView as? GridView)?.numColumns ?: 0
                }

                return 0
            }

        /**
         * After the removal, syncActionBarScroll is posted to the list, so it runs once the list
         * has handled the change.
         */
        fun removePlaylistAt(fragmentKey: Int) {
            (getItems() as MutableList<PlaylistVk>).removeAt(fragmentKey)
            notifyDataSetChanged()
            listView?.post {
                syncActionBarScroll()
            }
        }

        /**
         * Unlike removal, insertion does not resync the action bar scroll.
         */
        fun insertPlaylistAt(playlistVk: PlaylistVk, position: Int) {
            (getItems() as MutableList<PlaylistVk>).add(position, playlistVk)
            notifyDataSetChanged()
        }
    }

    companion object
}
