/*
 * Base fragment that shows local playlists as a grid of cards. initView resolves the item layout
 * from a theme attribute and computes the item width. createAdapter passes both values to
 * PlaylistAdapter, so initView must run before it. The options menu opens NewPlaylistDialog with
 * this fragment as its callback, and onActivityCreated reattaches the callback to a dialog the
 * fragment manager still holds under that tag. PlaylistAdapter binds the title, track count and
 * duration, and loads cover URLs once per sourceId into the covers map. A position tag on each
 * view drops async results that arrive after the view was rebound.
 */
package air.stellio.player.Fragments

import air.stellio.player.Adapters.AbsListAdapter
import air.stellio.player.Adapters.AbsLocalItemsAdapter
import air.stellio.player.Datas.local.CursorList
import air.stellio.player.Datas.local.PlaylistData
import air.stellio.player.Dialogs.NewPlaylistDialog
import air.stellio.player.Fragments.local.AbsLocalFragment
import air.stellio.player.Helpers.actioncontroller.SingleActionLocalController
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

abstract class AbsPlaylistFragment : AbsLocalFragment<AbsPlaylistFragment.PlaylistAdapter, PlaylistData>(), NewPlaylistDialog.PlaylistCallbacks {

    /**
     * Theme-resolved layout for a grid item; 0 when the attribute is not set.
     */
    private var itemLayout: Int = 0
    private var columnCount2: Int = 0
    /**
     * Pixel width of each grid cell, as returned by setupGridView; it stays 0 when itemLayout is
     * 0.
     */
    private var itemWidth: Int = 0

    abstract val layoutResId: Int

    override val fragmentKey: String
        get() = getString(R.string.click_to_new_playlist)

    override fun createAdapter(data_items: CursorList<PlaylistData>) {
        adapter = PlaylistAdapter(activity!!,
                data_items,
                createActionController(data_items) as SingleActionLocalController<PlaylistData>,
                itemLayout,
                itemWidth)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A dialog found under this tag may have been created for an earlier instance of this
        // fragment, so its callbacks are pointed at this one.
        val newPlaylistDialog = fragmentManager!!
                .findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
        newPlaylistDialog?.setCallbacks(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        addMenuItems(menu)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // This value is resolved before super.initView. When it resolves to 0, grid setup is
        // skipped.
        itemLayout = ResourcesHelper.resolveAttrResourceId(R.attr.list_playlist_grid_item, activity!!)
        super.initView(view, savedInstanceState)
        if (itemLayout != 0) {
            columnCount2 = context!!.resources.getInteger(R.integer.list_grid_column_count_playlist)
            // The same margin is passed to setupGridView twice, as the vertical and the horizontal
            // spacing.
            val gridMargin = context!!.resources.getDimension(R.dimen.playlist_distance_ver_hor).toInt()
            itemWidth = setupGridView(columnCount2,
                    gridMargin,
                    gridMargin)
        }

        mainActivity!!.setupPullToRefresh(this, pullToRefreshLayout)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.itemNewPlaylist -> {
                // While a media scan runs, a toast is shown instead of the dialog.
                if (MediaScanner.isScanning) {
                    ToastManager.showPleaseWait()
                } else {
                    NewPlaylistDialog.newInstance(1, null, layoutResId)
                            .also { it.setCallbacks(this) }
                            .show(fragmentManager!!, "NewPlaylistDialog")
                }
                // The menu item counts as handled whether or not the dialog opened.
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onComplete() { }

    class PlaylistAdapter(context: Context,
                          list: List<PlaylistData>,
                          singleActionController: SingleActionLocalController<PlaylistData>,
                          private val layoutRes: Int,
                          private val itemWidth: Int)
        : AbsLocalItemsAdapter<PlaylistData, PlaylistViewHolder>(context,
            list,
            singleActionController,
            null) {

        override val itemBackground: Drawable? = null

        /**
         * Cover keys are the playlist's sourceId, which is also the key of the covers cache.
         */
        override fun getCoverKey(position: Int): Long? = items[position].sourceId

        override fun bindViewHolder(position: Int, holder: PlaylistViewHolder) {
            bindItemView(holder.itemView, position, holder.dotsView)

            val data = getItemAt(position)

            clearPictures(holder.imagesHolder)

            holder.titleView.text = data.albumName

            // With a trackCount of 12, this is the plural "tracks" string for 12, then " - ", then
            // durationText.
            holder.subTitleView.text = context.resources
                    .getQuantityString(R.plurals.tracks, data.trackCount, data.trackCount) +
                    " - " + data.durationText

            // The position is recorded on the view so the async cover callback below can tell
            // whether the view still shows this item.
            holder.itemView.setTag(R.id.position, position)
            // On a cache miss, albumUrls is fetched through io(). On a hit, the covers load
            // straight from the map.
            if (covers[data.sourceId] == null) {
                data.albumUrls
                        .io()
                        .subscribe {
                            // Skip results for a view that was rebound to another position
                            if (holder.itemView.getTag(R.id.position) == position) {
                                covers[data.sourceId] = it

                                loadPlaylistCovers(itemWidth,
                                        it,
                                        holder.imagesHolder,
                                        context)
                            }
                        }
            } else {
                loadPlaylistCovers(itemWidth,
                        covers[data.sourceId]!!,
                        holder.imagesHolder,
                        context)
            }

            // The play button carries its row position for the click handler set in
            // createViewHolder.
            holder.playView?.tag = position
        }

        override fun createViewHolder(viewType: Int, parent: ViewGroup): PlaylistViewHolder {
            val view = inflateView(layoutRes, parent)
            val playlistViewHolder = PlaylistViewHolder(view)
            // Each card is forced to the computed grid width, and the cover images are sized to
            // match.
            view.layoutParams?.width = itemWidth

            applyRoundedHierarchy(playlistViewHolder.imagesHolder)
            sizeCovers(itemWidth, playlistViewHolder.imagesHolder)

            // The position is read from the tag at click time, so a recycled view plays the item
            // it currently shows.
            playlistViewHolder.playView?.setOnClickListener {
                getActionController()!!.onMenuItemSelected(R.id.itemPlayAll, playlistViewHolder.playView.tag as Int)
            }
            return playlistViewHolder
        }
    }

    /**
     * Holds the views of one playlist card; playView is nullable because a layout may have no
     * imagePlay view.
     */
    class PlaylistViewHolder(root: View) : AbsListAdapter.ItemViewHolder(root) {
        val imagesHolder: ImagesHolder = ImagesHolder(root)
        val titleView: TextView = root.findViewById(R.id.textTitle)
        val subTitleView: TextView = root.findViewById(R.id.textSubTitle)
        val dotsView: ImageView = root.findViewById(R.id.imageDots)
        val playView: View? = root.findViewById(R.id.imagePlay)
    }

    /**
     * Holds one large cover view and four small cover views for a playlist card.
     */
    class ImagesHolder(val root: View) {
        val bigImageView: SimpleDraweeView = root.findViewById(R.id.bigImageIcon)
        val imageView1: SimpleDraweeView = root.findViewById(R.id.imageIcon1)
        val imageView2: SimpleDraweeView = root.findViewById(R.id.imageIcon2)
        val imageView3: SimpleDraweeView = root.findViewById(R.id.imageIcon3)
        val imageView4: SimpleDraweeView = root.findViewById(R.id.imageIcon4)
    }
}
