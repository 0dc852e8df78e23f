/*
 * Shows the library's artists in a list whose rows reuse the playlist dialog row. The
 * cursor-backed list is built lazily inside an Observable, with each row mapped to an ArtistItem
 * at a 48 dp cover size. The adapter and the single-item action controller share that list, and
 * the controller handles the row menus.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.Adapters.AbsLocalItemsAdapter
import air.stellio.player.Adapters.AbsListAdapter.ItemViewHolder
import air.stellio.player.Datas.local.ArtistItem
import air.stellio.player.Datas.local.CursorList
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.actioncontroller.SingleActionLocalController
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.menu.LocalSection
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.Observable

/**
 * The artists of the library, each with its number of albums; picking one opens its tracks.
 */
class ArtistFragment : AbsAlbumArtistFragment<ArtistFragment.ArtistAdapter, ArtistItem>() {

    /**
     * Converted to pixels on each read.
     */
    private val coverSize: Int
        get() = ResourcesHelper.dpToPx(48)

    /**
     * fromCallable defers the query until the Observable is subscribed to, so the cursor is not
     * opened on creation.
     */
    override fun createSource(): Observable<CursorList<ArtistItem>> =
            Observable.fromCallable {
                // The first lambda opens the cursor with the state's filter, and the second turns
                // each row into an item.
                CursorList(
                        { ArtistItem.queryArtistCursor(state.filter, 4) },
                        { item -> ArtistItem.fromCursor(item, coverSize) },
                        false
                )
            }

    override val sortId: Int
        get() = LocalSection.artist

    override fun createActionController(data: CursorList<ArtistItem>): AbsContextMenuController =
            SingleActionLocalController(this, state, data)

    /**
     * The cast matches the controller type that createActionController returns; activity!! throws
     * if the fragment is detached.
     */
    override fun createAdapter(data_items: CursorList<ArtistItem>) {
        adapter = ArtistAdapter(activity!!, data_items,
                createActionController(data_items) as SingleActionLocalController<ArtistItem>)
    }

    /**
     * A row of an artist (or, in the playlist dialogs, of a playlist): icon, title, count and the
     * menu dots.
     */
    class DialogsViewHolder(view: View, iconRes: Int) : ItemViewHolder(view) {
        val imageIcon: ImageView = view.findViewById(R.id.imageIcon)
        val textTitle: TextView = view.findViewById(R.id.textTitle)
        val textCount: TextView = view.findViewById(R.id.textCount)
        val imageDots: ImageView = view.findViewById(R.id.imageDots)

        init {
            // An iconRes of 0 keeps the icon set in the layout.
            if (iconRes != 0) imageIcon.setImageResource(iconRes)
        }
    }

    class ArtistAdapter(
            ctx: Context,
            list: List<ArtistItem>,
            controller: SingleActionLocalController<ArtistItem>
    ) : AbsLocalItemsAdapter<ArtistItem, DialogsViewHolder>(ctx, list, controller, null) {

        /**
         * Rows get no background of their own.
         */
        override val itemBackground: Drawable? = null

        /**
         * The row icon comes from the theme's list_icon_album attribute.
         */
        override fun createViewHolder(position: Int, parent: ViewGroup): DialogsViewHolder =
                DialogsViewHolder(inflateView(R.layout.dialog_item_playlist, parent),
                        ResourcesHelper.resolveAttrResourceId(R.attr.list_icon_album, parent.context))

        override fun bindViewHolder(position: Int, holder: DialogsViewHolder) {
            // The row's click and menu-dot handling come from the base adapter.
            bindItemView(holder.itemView, position, holder.imageDots)
            val item = getItemAt(position)
            holder.textTitle.text = item.query
            // Shows item.cover, or item.thumbnail when cover is null.
            holder.textCount.text = item.cover ?: item.thumbnail
        }
    }
}
