/*
 * Shows the local albums as rows, or as a grid when the theme supplies a grid item layout. Album
 * rows are read through a `CursorList` built on subscription, with an extra unknown-album row when
 * one exists. `initView` reads the theme attributes before the base setup runs, and `setupGrid`
 * then swaps the list view for a grid. The adapter binds rows and loads covers asynchronously, and
 * the controller turns a chosen album into a new `LocalState`. Sort choices are kept in
 * preferences under the `sortAlbums_top` keys, and a confirmed sort calls `loadData`.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Datas.local.AlbumItem
import air.stellio.player.Datas.local.CursorList
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.PrefDialog
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.actioncontroller.SingleActionLocalController
import air.stellio.player.Adapters.AbsLocalItemsAdapter
import air.stellio.player.Adapters.AbsListAdapter.ItemViewHolder
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.albumOrUnknown
import air.stellio.player.Utils.artistOrUnknown
import air.stellio.player.Views.CustomGridView
import air.stellio.player.Views.ErrorView
import air.stellio.player.menu.LocalSection

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import io.reactivex.Observable
import io.reactivex.functions.Consumer

class AlbumFragment : AbsAlbumArtistFragment<AlbumFragment.AlbumsAdapter, AlbumItem>() {

    private var gridItemStyle: Int = 0
    private var columnWidth: Int = 0
    private var manualBackground = false

    /**
     * The `CursorList` is built inside `fromCallable`, so the query and the preference read happen
     * on subscription, not when the observable is created; the unknown-album row passed last may
     * be null.
     */
    override fun createSource(): Observable<CursorList<AlbumItem>> =
            Observable.fromCallable {
                CursorList(
                        { AlbumItem.queryAlbumRows(state.filter) },
                        { item -> AlbumItem.fromCursor(item)!! },
                        App.pref.getBoolean("sortAlbums_top_check", false),
                        getUnknownAlbum()
                )
            }

    override fun createActionController(data: CursorList<AlbumItem>): AbsContextMenuController = SingleActionAlbumsController(this, state, data, filter)

    override val sortId: Int get() = LocalSection.DEFAULT.albums()

    /**
     * Looks for tracks whose album is the literal string "null" or empty, and returns null when
     * column 3 of the first row is zero. When that album has no artists, the unknown-artist text
     * goes into `thumbnail`, which the adapter shows as the subtitle.
     */
    fun getUnknownAlbum(): AlbumItem? {
        val query = "select ${AlbumItem.defaultColumns} from alltracks where album = ? or album = ?"
        playlistDB.readableDatabase.rawQuery(query, arrayOf("null", "")).use {
            it.moveToFirst()
            if (it.getInt(3) == 0) {
                return null
            }
            val album = AlbumItem.fromCursor(it)!!
            if (album.artists.isEmpty()) {
                album.thumbnail = ResourcesHelper.getString(R.string.unknown_artist)
            }
            return album
        }
    }

    /**
     * Removes the list view and adds a grid with the same `android.R.id.list` id in its place.
     * `listView` is then pointed at the grid, and pull-to-refresh is set up again so it uses the
     * new child.
     */
    private fun setupGrid(view: View) {
        pullToRefreshLayout.removeView(listView)
        val gridView = CustomGridView(activity!!).apply {
            id = android.R.id.list
            this@AlbumFragment.emptyLayout = ErrorView(activity, this)
            onItemClickListener = this@AlbumFragment
            onItemLongClickListener = this@AlbumFragment
            // The width is also stored on the fragment because `createAdapter` passes it to the
            // adapter as the cover size.
            this@AlbumFragment.columnWidth = getGridItemWidth()
            setColumnWidth(this@AlbumFragment.columnWidth)
            numColumns = this@AlbumFragment.context!!.resources.getInteger(R.integer.list_grid_column_count)
            clipToPadding = false
            // Copies the old list's selector only when the theme does not ask for a manual
            // background; this must happen before `listView` is reassigned below.
            if (!manualBackground) {
                selector = listView!!.selector
            }
        }
        pullToRefreshLayout.addView(gridView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        listView = gridView
        mainActivity!!.setupPullToRefresh(this, pullToRefreshLayout)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_sort, menu)
    }

    /**
     * The sort dialog offers entries 0, 1 and 3 of `sort_array` plus sort by year. The position is
     * stored under `sortAlbums_top_pos` (default 2) and the reverse checkbox under
     * `sortAlbums_top`; confirming reloads the data.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.itemSort) {
            val sort = resources.getStringArray(R.array.sort_array)
            val sort1 = arrayOf(sort[0], sort[1], sort[3], ResourcesHelper.getString(R.string.sort_by_year))
            val d = PrefDialog.newInstanceWithCheckbox(App.pref.getInt("sortAlbums_top_pos", 2),
                    sort1, getString(R.string.sort), "sortAlbums_top",
                    getString(R.string.reverse_order), R.string.sort_group_by_artist)
            d.setConfirmCallback { loadData() }
            d.showDialog(fragmentManager!!, "PrefDialog")
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * The album's `path` becomes the title and its `thumbnail` (the artist text) becomes the path,
     * with `addValue` reset to 0.
     */
    override fun createStateFor(item: AlbumItem): LocalState {
        return state.copyWith(
                title = item.path,
                item = LocalSection.DEFAULT.album(),
                path = item.thumbnail,
                addValue = 0)
    }

    override fun createAdapter(data_items: CursorList<AlbumItem>) {
        // The cast matches the adapter's constructor, and it holds because
        // `createActionController` here always builds a `SingleActionAlbumsController`; rows are
        // not activatable in this fragment.
        adapter = AlbumsAdapter(activity!!, data_items, createActionController(data_items) as SingleActionAlbumsController, gridItemStyle, columnWidth, false)
    }

    /**
     * Theme attributes are read before `super.initView` so the style is known when the base class
     * sets up. The grid swap comes after it, so the original list view exists to remove and to
     * copy its selector from.
     */
    override fun initView(view: View, bundle: Bundle?) {
        manualBackground = ResourcesHelper.getBooleanFromAttr(R.attr.list_local_manual_background, activity!!)
        gridItemStyle = ResourcesHelper.resolveAttrResourceId(R.attr.list_album_grid_item, activity!!)
        super.initView(view, bundle)

        if (gridItemStyle != 0) {
            setupGrid(view)
        }
    }

    /**
     * `countView` and `playView` are nullable because the item layout may leave them out.
     */
    class AlbumViewHolder(root: View, val imageCover: SimpleDraweeView = root.findViewById(R.id.imageIcon)) : ItemViewHolder(root) {
        val titleView: TextView = root.findViewById(R.id.textTitle)
        val subtitleView: TextView = root.findViewById(R.id.textSubTitle)
        val dotsView: ImageView = root.findViewById(R.id.imageDots)
        val countView: TextView? = root.findViewById(R.id.textCount)
        val playView: View? = root.findViewById(R.id.imagePlay)
    }

    class AlbumsAdapter(
            ctx: Context,
            list: List<AlbumItem>,
            singleActionController: SingleActionAlbumsController,
            private val itemLayoutId: Int,
            private val coverSize: Int,
            private val activatable: Boolean
    ) : AbsLocalItemsAdapter<AlbumItem, AlbumViewHolder>(ctx, list, singleActionController, null) {
        /**
         * When set, this callback replaces the default action for a click on any position.
         */
        var clickAction: (() -> Unit)? = null

        private var placeholder: Drawable? = null

        override fun performItemAction(position: Int, view: View) {
            val action = clickAction
            if (action != null) {
                action()
            } else {
                super.performItemAction(position, view)
            }
        }

        override val itemBackground: Drawable?
            get() = placeholder

        /**
         * The first inflated view's background is kept and returned as `itemBackground` from then
         * on. The cover is made square: its width is `coverSize` minus the horizontal margins, and
         * its height matches. For example, a size of 300 with margins of 8 and 8 gives 284 by 284.
         */
        override fun createViewHolder(i: Int, parent: ViewGroup): AlbumViewHolder {
            val view = inflateView(itemLayoutId, parent)
            if (itemBackground == null) {
                placeholder = view.background
            }
            return AlbumViewHolder(view).also { holder ->
                view.layoutParams?.width = coverSize
                (holder.imageCover.layoutParams as ViewGroup.MarginLayoutParams?)?.apply {
                    this.width = coverSize - (this.leftMargin + this.rightMargin)
                    this.height = this.width
                }
                // The play button reads its row position from the tag set in `bindViewHolder`, so
                // it stays correct after the holder is recycled.
                holder.playView?.setOnClickListener {
                    getActionController()!!.onMenuItemSelected(R.id.itemPlayAll, holder.playView!!.tag as Int)
                }
                holder.imageCover.hierarchy.setPlaceholderImage(
                        ResourcesHelper.resolveAttrResourceId(R.attr.list_icon_album, context),
                        com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER
                )
            }
        }

        /**
         * When activatable, walks up the parents to the view whose parent is a `RecyclerView` and
         * activates it. If the chain reaches a parent that is not a `ViewGroup`, it returns
         * without activating anything.
         */
        override fun activateItemRow(view: View) {
            if (activatable) {
                var parent = view
                while (parent.parent !is RecyclerView) {
                    parent = (parent.parent as? ViewGroup) ?: return
                }
                parent.isActivated = true
                return
            }

            super.activateItemRow(view)
        }

        override fun bindViewHolder(position: Int, holder: AlbumViewHolder) {
            bindItemView(holder.itemView, position, holder.dotsView)

            val item = getItemAt(position)

            holder.apply {
                subtitleView.text = item.thumbnail.artistOrUnknown()
                titleView.text = item.albumName.albumOrUnknown()
                countView?.text = "${ResourcesHelper.getString(R.string.tracks)}: ${item.trackCount}"
                playView?.tag = position
            }
            // The position tag lets a late cover result be dropped once the holder is reused. For
            // example, if a holder is bound at 5 and then rebound at 12, the cover that arrives
            // for 5 is ignored.
            holder.itemView.setTag(R.id.position, position)
            item.coverUrlObservable?.subscribe(Consumer { coverUrl ->
                if (holder.itemView.getTag(R.id.position) != position) return@Consumer
                CoverUtils.setCoverImage(coverUrl, holder.imageCover, coverSize, null)
            })
        }
    }

    class SingleActionAlbumsController(
            fragment: BaseFragment,
            originalState: LocalState,
            items: List<AlbumItem>,
            filter: String?
    ) : SingleActionLocalController<AlbumItem>(fragment, originalState, items) {

        /**
         * Opens the album filtered by its first artist, or by null when it has none. Coming from
         * an artist section, the current path is carried along as the filter; from anywhere else,
         * the filter is cleared.
         */
        override fun toListPosition(position: Int): LocalState {
            val album = list!![position]
            return when (state.item) {
                LocalSection.DEFAULT.artist() ->
                    state.copyWith(
                            title = album.title,
                            item = LocalSection.DEFAULT.album(),
                            path = album.artists.getOrNull(0),
                            addValue = state.item,
                            filter = state.path)
                else ->
                    state.copyWith(
                            title = album.title,
                            item = LocalSection.DEFAULT.album(),
                            path = album.artists.getOrNull(0),
                            addValue = state.item,
                            filter = null)
            }
        }

        override fun getItemData(position: Int): AlbumItem {
            return list!![position]
        }
    }

    companion object {
        /**
         * `newInstance` leaves this argument out entirely when the artist is null.
         */
        var artistKey = "artist"

        fun newInstance(artist: String?): AlbumFragment =
                AlbumFragment().putArgs {
                    artist?.let {
                        putString(artistKey, artist)
                    }
                }
    }
}
