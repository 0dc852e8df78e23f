/*
 * Shows the device's music genres as a grid of cards, each with a title, track count, duration and
 * a collage of album covers. The fragment builds a lazily queried list of genre summaries and
 * wraps it in a GenreAdapter. On one code path, tagged by a fixed key, it also logs every genre
 * title to analytics. initView resolves the item layout from the theme, then computes the column
 * count and item width that the adapter uses to size each card and its covers. Each genre's album
 * list is cached in the adapter's covers map under its source id, so later binds reuse it.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Adapters.AbsLocalItemsAdapter
import air.stellio.player.Datas.local.CursorList
import air.stellio.player.Datas.local.GenreData
import air.stellio.player.Fragments.AbsPlaylistFragment.PlaylistViewHolder
import air.stellio.player.Fragments.applyRoundedHierarchy
import air.stellio.player.Fragments.clearPictures
import air.stellio.player.Fragments.loadPlaylistCovers
import air.stellio.player.Fragments.sizeCovers
import air.stellio.player.Helpers.actioncontroller.SingleActionLocalController
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.io
import air.stellio.player.Utils.genreOrUnknown
import air.stellio.player.menu.LocalSection

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class GenresFragment : AbsAlbumArtistFragment<GenresFragment.GenreAdapter, GenreData>() {

    /**
     * Stays 0 when the theme lacks the grid item attribute. In that case the column count and item
     * width are never set and also stay 0.
     */
    private var layoutRes = 0
    private val gridEnabled = true
    private var columnCount4 = 0
    private var itemWidth = 0

    protected override fun hasDividerHeight(): Boolean = gridEnabled

    override val sortId: Int get() = LocalSection.DEFAULT.genres()

    /**
     * fromCallable defers the query until subscription, so it runs on whatever scheduler the
     * subscriber chooses. The current filter is read at that moment.
     */
    protected override fun createSource(): Observable<CursorList<GenreData>> {
        return Observable.fromCallable {
            CursorList(
                    { GenreData.queryGenreSummaries(state.filter, 0) },
                    { GenreData.fromCursor(it, 4)!! },
                    false
            )
        }
    }

    protected override fun createAdapter(dataItems: CursorList<GenreData>) {
        // The adapter receives layoutRes and itemWidth by value. Changes made to them after this
        // call do not reach it.
        adapter = GenreAdapter(activity!!, dataItems,
                createActionController(dataItems) as SingleActionLocalController<GenreData>, layoutRes,
                itemWidth)

        runOnce({
            // The logging runs on an IO scheduler, off the caller's thread. It sends one event per
            // genre, so a library with 30 genres logs 30 events.
            Completable
                    .fromAction {
                        for (genre in dataItems) {
                            val bundle = Bundle()
                            bundle.putString("genre", genre.title)
                            FirebaseAnalytics
                                    .getInstance(App.instance)
                                    .logEvent("all_genres", bundle)

                        }

                    }
                    .subscribeOn(Schedulers.io())
                    .subscribe()


        }, "send_genres_to_analytics")
    }

    protected override fun initView(view: View, savedInstanceState: Bundle?) {
        // A result of 0 means the theme defines no grid item.
        layoutRes = ResourcesHelper.resolveAttrResourceId(R.attr.list_playlist_grid_item, activity!!)

        super.initView(view, savedInstanceState)

        if (layoutRes != 0) {
            columnCount4 = context!!.resources
                    .getInteger(R.integer.list_grid_column_count_playlist)
            val distance = context!!.resources
                    .getDimension(R.dimen.playlist_distance_ver_hor)
                    .toInt()

            // The returned width is stored so that createAdapter can pass it to GenreAdapter.
            itemWidth = setupGridView(columnCount4, distance, distance)
        }

        mainActivity!!.setupPullToRefresh(this, pullToRefreshLayout)
    }

    class GenreAdapter(
            context: Context,
            list: List<GenreData>,
            singleActionController: SingleActionLocalController<GenreData>,
            private val layoutRes: Int,
            private val itemWidth: Int
    ) : AbsLocalItemsAdapter<GenreData, PlaylistViewHolder>(
            context,
            list,
            singleActionController,
            null
    ) {

        private var placeholderDrawable: Drawable? = null

        override val itemBackground: Drawable?
            get() = placeholderDrawable

        /**
         * Ids come from the genre's source id rather than its position.
         */
        override fun getItemId(position: Int): Long = getItems()[position].sourceId

        override fun bindViewHolder(positionReal: Int, holder: PlaylistViewHolder) {
            bindItemView(holder.itemView, positionReal, holder.dotsView)
            val genre = getItemAt(positionReal)

            // Clears the covers left on a recycled holder, so the previous genre's images don't
            // show while new ones load.
            clearPictures(holder.imagesHolder)
            holder.titleView.text = genre.title.genreOrUnknown()
            val subtitle = context.resources
                    .getQuantityString(R.plurals.tracks, genre.trackCount, genre.trackCount) +
                    " - " +
                    genre.durationText
            holder.subTitleView.text = subtitle

            // Records which position this view now shows. The asynchronous cover callback checks
            // it before applying results.
            holder.itemView.setTag(R.id.position, positionReal)

            // The first bind fetches album URLs on an IO thread. The result is cached only if the
            // view still shows the same position, so a discarded result is fetched again on the
            // next bind.
            if (covers[genre.sourceId] == null) {
                genre
                        .albumUrls
                        .io()
                        .subscribe { albumIds ->
                            // The view may have been rebound to another position meanwhile
                            if (holder.itemView.getTag(R.id.position) == positionReal) {
                                covers[genre.sourceId] = albumIds
                                loadPlaylistCovers(itemWidth, albumIds, holder.imagesHolder, context)
                            }
                        }
            } else {
                loadPlaylistCovers(itemWidth, covers[genre.sourceId]!!, holder.imagesHolder, context)
            }
            if (holder.playView != null) {
                // The play button's click listener in createViewHolder reads this tag as the
                // position to play.
                holder.playView!!.tag = positionReal
            }

        }

        override fun createViewHolder(position: Int, parent: ViewGroup): PlaylistViewHolder {
            val itemView = inflateView(layoutRes, parent)
            val holder = PlaylistViewHolder(itemView)

            // Forces every card to the computed grid width. This is skipped when the inflated view
            // has no layout params.
            itemView.layoutParams?.width = itemWidth
            applyRoundedHierarchy(holder.imagesHolder)
            sizeCovers(itemWidth, holder.imagesHolder)
            if (holder.playView != null) {
                // The listener is attached once per holder and reads the position tag at click
                // time. It therefore plays from whichever position was bound last.
                holder.playView!!.setOnClickListener {
                    getActionController()!!
                            .onMenuItemSelected(R.id.itemPlayAll, holder.playView!!.tag as Int)
                }
            }

            return holder
        }
    }
}
