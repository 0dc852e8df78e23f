/*
 * Shows the tracks of one local section (album, artist, genre, playlist, all songs) and takes its
 * data either from the playing queue or from the state's queue observable. In album sections a
 * custom top header shows genre, year and artist links that open new track lists. When the data
 * carries albums, a horizontal album strip is added as a ListView header. albumsHeader,
 * albumsRecycler and albumsAdapter are built in addOrUpdateArtistHeader and torn down together,
 * and the strip's sliding-menu ignore registration is undone wherever the strip is removed.
 * Playback status changes can swap short lists for placeholder rows and later restore the view
 * model data.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Adapters.SelectableAudiosListAdapter
import air.stellio.player.Datas.AudioAlbumCategory
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.AudiosData
import air.stellio.player.Datas.AudiosWithAlbums
import air.stellio.player.Datas.local.AlbumItem
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.TopPanelHolder
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.ColorToggleSpan
import air.stellio.player.Helpers.LinkTouchMovementMethod
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.setTextOrHide
import air.stellio.player.menu.LocalSection
import air.stellio.player.R

import android.database.DataSetObserver
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable

import java.util.concurrent.Callable

@Suppress("MemberVisibilityCanPrivate")
class TracksLocalFragment : AbsTracksLocalFragment<SelectableAudiosListAdapter>() {

    companion object {

        /**
         * Default placeholder of ten rows.
         */
        fun createPlaceholder(): AbsAudios<*> = createPlaceholder(10)

        /**
         * Builds count identical dummy rows wrapped with LocalState(0); a count of 0 gives an
         * empty list.
         */
        fun createPlaceholder(count: Int): AbsAudios<*> {
            val audioList = arrayListOf<LocalAudio>()
            for (index in 0 until count) {
                audioList.add(LocalAudio(
                    "AlbumInner", "ArtistInner", "Title", "Url"
                ))
            }

            return LocalAudios(LocalState(0), audioList)
        }
    }

    /**
     * When this list is the one playing, fromCallable defers reading PlayingService.audios until
     * subscription, and the cast expects those audios to be LocalAudios.
     */
    override fun createSource(): Observable<AudioSource<*>> = if (isPlayingThisList()) {
        Observable.fromCallable(Callable {
            state.createSource(PlayingService.audios as LocalAudios)
        })
    } else {
        state.audioListQueue
    }

    /**
     * Restores the view model's data into the list, or forces the adapter to show empty when there
     * is none; onStatusChanged calls it to replace placeholder rows.
     */
    protected fun checkActionBarShadowVisibilityOnScroll() {
        val dataFromViewModel = dataViewModel.data as AudioSource<*>?
        if (dataFromViewModel == null) {
            adapter?.setForceEmpty(true)
        } else {
            setData(dataFromViewModel)
        }
    }

    /**
     * Chooses the fragment for the previous state and hands it that state; returns null when there
     * is no previous state or its itemId matches none of the sections below.
     */
    override fun getPlaceholderFragment(): Fragment? {
        if (!state.hasPreviousState) {
            return null
        }
        val previous = state.previousState!!
        // A filter is checked first, so a previous search always returns to search results
        // whatever its itemId.
        val fragment: BaseFragment? = when {
            previous.filter != null -> LocalSearchResultFragment()
            // The four list sections receive the scroll position with false; track lists and
            // folders receive none.
            previous.itemId == LocalSection.DEFAULT.genres() -> GenresFragment().also {
                it.putArgs { transferScrollPositionData(this, false) }
            }
            previous.itemId == LocalSection.DEFAULT.albums() -> AlbumFragment.newInstance(previous.path).also {
                it.putArgs { transferScrollPositionData(this, false) }
            }
            previous.itemId == LocalSection.DEFAULT.artists() -> ArtistFragment().also {
                it.putArgs { transferScrollPositionData(this, false) }
            }
            previous.itemId == LocalSection.DEFAULT.playlists() -> PlaylistFragment().also {
                it.putArgs { transferScrollPositionData(this, false) }
            }
            // Each of these five sections reopens another TracksLocalFragment.
            previous.itemId == LocalSection.DEFAULT.album() ||
                    previous.itemId == LocalSection.DEFAULT.artist() ||
                    previous.itemId == LocalSection.DEFAULT.allSongs() ||
                    previous.itemId == LocalSection.DEFAULT.genre() ||
                    previous.itemId == LocalSection.DEFAULT.playlist() -> TracksLocalFragment()
            previous.itemId == LocalSection.DEFAULT.folderFile() ||
                    previous.itemId == LocalSection.DEFAULT.folderPath() -> FoldersFragment()
            else -> null
        }
        return fragment?.withState(previous)
    }

    /**
     * After a drag, the new order is written to the playlist database only for a playlist whose
     * queue is unmodified; state.path must hold the playlist id as digits, or toLong throws.
     */
    override fun onDrop(from: Int, to: Int) {
        super.onDrop(from, to)
        if (state.itemId == LocalSection.DEFAULT.playlist() && state.queueModified == 0) {
            playlistDB
                .replaceTracks((adapter!!.audioList as LocalAudios).list, state.path!!.toLong(), true)
            // Resets the stored playlist sort: position -1, check false, and the name key removed,
            // since putString with null removes it.
            App.pref.edit()
                .putInt("sortPlaylist_post", -1)
                .putBoolean("sortPlaylist_check", false)
                .putString("sortPlaylist", null)
                .apply()
        }
    }

    /**
     * A modified queue always turns the tablet layout off, even when a previous state exists.
     */
    override fun isTabletLayout(): Boolean = when {
        state.isQueueModified -> false
        state.hasPreviousState -> true
        else -> super.isTabletLayout()
    }

    /**
     * Kept so onColorFilterChanged can retint the strip's play and shuffle backgrounds.
     */
    private var playDrawable: Drawable? = null
    private var shuffleDrawable: Drawable? = null

    /**
     * The strip's root view; onDestroyView uses it as the flag that a strip was registered with
     * the sliding menu.
     */
    private var albumsHeader: View? = null
    /** Set while the placeholder rows stand in for a short list that started playing. */
    private var animateOnStart = false
    private var albumsRecycler: RecyclerView? = null
    private var albumsAdapter: AlbumsRecyclerAdapter? = null

    /**
     * Built once by getOnArtistGotoLinkClickListener and reused afterwards.
     */
    private var artistLinkListener: ColorToggleSpan.Companion.TextStyle? = null

    /**
     * albumsRecycler is asserted non-null here because it is always set and cleared together with
     * albumsHeader.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (albumsHeader != null) {
            mainActivity?.slidingMenu?.removeIgnoredView(albumsRecycler!!)
        }
    }

    /**
     * Only the album section inflates the theme-resolved album top layout; the listView is passed
     * for layout params without attaching.
     */
    override fun createHeaderHolder(): TopPanelHolder {
        return if (state.itemId == LocalSection.DEFAULT.album()) {
            val view = layoutInflater
                .inflate(
                    ResourcesHelper.resolveAttrResourceId(R.attr.album_top_layout, context!!),
                    listView, false
                )
            TopHolder(view)
        } else super.createHeaderHolder()
    }

    /**
     * Adds the genre, year and artists text views of the album top layout.
     */
    class TopHolder(root: View) : TopPanelHolder(root) {
        val genreView: TextView = root.findViewById(R.id.textGenre)
        val yearView: TextView = root.findViewById(R.id.textYear)
        val artistsView: TextView = root.findViewById(R.id.textArtists)
    }

    /**
     * Later calls return the first listener even for another TextView, so its colors come from the
     * first view passed.
     */
    private fun getOnArtistGotoLinkClickListener(textView: TextView): ColorToggleSpan.Companion.TextStyle =
        if (artistLinkListener == null) {
            artistLinkListener = object : ColorToggleSpan.Companion.TextStyle {
                private val normalColor = textView.currentTextColor
                private val highlightColor = textView.highlightColor
                override fun getTextColor(): Int = normalColor
                override fun getLinkColor(): Int = highlightColor
                override fun gotoAction(item: String) {
                    postStopRefresh()
                    if (item.isNotBlank()) {
                        // Unknown artist labels open the list of tracks without an artist
                        val contentLabel = when (item) {
                            // A label equal to either unknown string becomes "", for example the
                            // unknown-artist text yields an empty artist label.
                            getString(R.string.unknown), getString(R.string.unknown_artist) -> ""
                            else -> item
                        }
                        // Copies the current state with the artist section and label, marked as
                        // not restored.
                        val fragment = TracksLocalFragment().withState(
                            state.copyWith(LocalSection.DEFAULT.artist(), contentLabel, isRestored = false)
                        )
                        fragment.putArgs {
                            transferScrollPositionData(this)
                        }
                        switchContent(fragment, true)
                    }
                }
            }
            artistLinkListener!!
        } else artistLinkListener!!


    /**
     * Genre, year and artists are filled only for database data in a TopHolder for an album
     * category; the year view shows countLabel and the genre view shows subtitle.
     */
    override fun bindPlaylistHeader(
        holder: TopPanelHolder, data: AudiosData<*>, isNR: Boolean, fromDb: Boolean
    ) {
        super.bindPlaylistHeader(holder, data, isNR, fromDb)

        if (fromDb && holder is TopHolder && data is AudioAlbumCategory) {
            holder.genreView.setTextOrHide(data.subtitle)
            holder.yearView.setTextOrHide(data.countLabel)
            holder.artistsView.setTextOrHide(data.collectNamesOf(getOnArtistGotoLinkClickListener(holder.artistsView)))
        }
    }

    /**
     * Runs once per holder: the link movement method lets the artist spans take touches, and a
     * genre click opens the genre's tracks, doing nothing when the text is blank.
     */
    override fun bindPlaylistTopHolderOnce(holder: TopPanelHolder, data: AudiosData<*>) {
        super.bindPlaylistTopHolderOnce(holder, data)

        if (data is AudioAlbumCategory && holder is TopHolder) {
            holder.artistsView.movementMethod = LinkTouchMovementMethod.instance
            holder.genreView.setOnClickListener {
                postStopRefresh()
                val genre = holder.genreView.text.toString()
                if (genre.isNotBlank()) {
                    val fragment = TracksLocalFragment()
                        .withState(state.copyWith(LocalSection.DEFAULT.genre(), genre, isRestored = false))
                    fragment.putArgs {
                        transferScrollPositionData(this)
                    }
                    switchContent(fragment, true)
                }
            }
        }
    }

    override fun setDataWithHeader(
        data: AudioSource<*>, notify: Boolean, fromDb: Boolean
    ) {
        // Data with albums builds or updates the strip; any other data removes an existing strip,
        // unregisters it from the sliding menu and drops all three references before the base
        // binding runs.
        when {
            data is AudiosWithAlbums -> addOrUpdateArtistHeader(data.albums)
            albumsHeader != null -> {
                (listView as ListView?)?.removeHeaderView(albumsHeader)
                albumsRecycler?.let { mainActivity?.slidingMenu?.removeIgnoredView(it) }

                albumsHeader = null
                albumsAdapter = null
                albumsRecycler = null
            }
        }
        super.setDataWithHeader(data, notify, fromDb)
    }


    override fun onNeedToRefresh(
        audiosNotEmpty: Boolean, isFromTrackService: Boolean,
        position: Int?, queue: ArrayList<Int>?
    ) {
        // Only refreshes coming from the track service also redraw the album cells.
        super.onNeedToRefresh(audiosNotEmpty, isFromTrackService, position, queue)
        if (isFromTrackService) {
            albumsAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * After the view is recreated, the adapter may survive while the new ListView has no headers,
     * so the strip is rebuilt with refresh true from the adapter's items; this runs before
     * super.onViewCreated, and on API below 19 addOrUpdateArtistHeader skips when the list already
     * has an adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (albumsAdapter != null && hasViewModelData()) {
            val listView = this.listView as? ListView
            if (listView != null && listView.headerViewsCount == 0) {
                addOrUpdateArtistHeader(albumsAdapter!!.adapter.getItems(), true)
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Applies the new filter to the strip's cached button backgrounds as well.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        shuffleDrawable?.colorFilter = colorFilter
        playDrawable?.colorFilter = colorFilter
    }

    /**
     * With refresh false an existing strip only gets new items; refresh true always inflates a new
     * one.
     */
    fun addOrUpdateArtistHeader(data: List<AlbumItem>, refresh: Boolean = false) {
        AppLogger.logDebug("albums: size = ${data.size}")
        // With zero or one album no strip is built. Any existing strip is detached from its
        // adapter and removed, and its references are dropped.
        if (data.size <= 1) {
            if (albumsRecycler != null) {
                albumsAdapter = null

                albumsRecycler!!.adapter = null
                mainActivity?.slidingMenu?.removeIgnoredView(albumsRecycler!!)
                (listView as ListView?)?.removeHeaderView(albumsHeader)

                albumsHeader = null
                albumsRecycler = null
            }
            return
        }

        // On API below 19, no header is added once the list has an adapter.
        if (listView?.adapter != null && Build.VERSION.SDK_INT < 19) {
            return
        }

        // Reuses the current strip by updating its adapter's items instead of inflating again.
        if (albumsRecycler != null && !refresh) {
            albumsAdapter?.adapter?.updateItems(data)
            return
        }

        // Each album cell gets the grid column width.
        val columnWidth = getGridItemWidth()

        albumsHeader = layoutInflater.inflate(
            ResourcesHelper.resolveAttrResourceId(R.attr.layout_list_albums_horizontal_panel, requireActivity()),
            listView, false
        )

        val tempRecyclerViewAlbums = albumsHeader?.findViewById<RecyclerView>(R.id.recyclerView)

        // Horizontal layout without reverse order; fixed size is set on the recycler.
        tempRecyclerViewAlbums?.layoutManager = LinearLayoutManager(
            requireContext(), RecyclerView.HORIZONTAL, false
        )
        tempRecyclerViewAlbums?.setHasFixedSize(true)

        // Wraps AlbumFragment's adapter, with a single-action controller built from this
        // fragment's state, data and title, and the theme's grid item layout.
        albumsAdapter = AlbumsRecyclerAdapter(
            AlbumFragment.AlbumsAdapter(
                requireActivity(), data,
                AlbumFragment.SingleActionAlbumsController(
                    this, state, data,
                    state.title
                ),
                ResourcesHelper.resolveAttrResourceId(R.attr.list_album_grid_item, activity!!),
                columnWidth, true
            )
        )
        tempRecyclerViewAlbums?.adapter = albumsAdapter

        (listView as ListView).addHeaderView(albumsHeader, null, false)

        albumsRecycler = tempRecyclerViewAlbums

        // apply returns the shuffle view or null, run ignores that value and looks up the play
        // view, so the play listener is set even when no shuffle view exists.
        albumsHeader?.findViewById<View>(R.id.imageShuffle)?.apply {
            setOnClickListener { playShuffled() }
        }.run {
            albumsHeader?.findViewById<View>(R.id.imagePlay)
        }?.setOnClickListener { playFirstTrack() }

        // The background layer of each button image takes the current global color filter.
        shuffleDrawable = albumsHeader?.findViewById<View>(R.id.imageShuffle)?.getBackgroundDrawable()

        shuffleDrawable?.colorFilter = AbsMainActivity.colorFilter

        playDrawable = albumsHeader?.findViewById<View>(R.id.imagePlay)?.getBackgroundDrawable()

        playDrawable?.colorFilter = AbsMainActivity.colorFilter

        // This pairs with the slidingMenu call in onDestroyView, which only runs while albumsHeader
        // is set.
        mainActivity?.slidingMenu?.addIgnoredView(albumsRecycler!!, true)
    }

    /**
     * Returns the layer with the background id only when the view is an ImageView whose drawable
     * is a LayerDrawable; otherwise null.
     */
    private fun View.getBackgroundDrawable(): Drawable? {
        return (this as? ImageView)?.drawable.run {
            this as? LayerDrawable
        }?.run {
            findDrawableByLayerId(R.id.background)
        }
    }

    /**
     * Carries AlbumFragment's view holder inside a RecyclerView holder.
     */
    class AlbumItemHolder(
        itemView: View, val viewHolder: AlbumFragment.AlbumViewHolder
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Adapts AlbumFragment's list adapter to RecyclerView; as an inner class, its click handlers
     * use this fragment's state and switchContent.
     */
    inner class AlbumsRecyclerAdapter(
        val adapter: AlbumFragment.AlbumsAdapter
    ) : RecyclerView.Adapter<AlbumItemHolder>() {

        init {
            // On a selection reset it sets the selected position to 519815 and redraws only the
            // cell that was selected before.
            adapter.setOnResetSelectionListener {
                val previousPosition = adapter.getSelectedPosition()
                adapter.setSelectedPosition(519815)
                notifyItemChanged(previousPosition)
            }
            // Any change reported by the wrapped adapter triggers a full RecyclerView refresh.
            adapter.registerDataSetObserver(
                object : DataSetObserver() {
                    override fun onChanged() {
                        super.onChanged()
                        notifyDataSetChanged()
                        AppLogger.logDebug("adapter: notify data set changed in tracks local fragment")
                    }
                }
            )
        }

        override fun getItemCount(): Int = adapter.getDataCount()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumItemHolder {
            AppLogger.logDebug("adapter: onCreateViewHolder p1 $viewType")
            // viewType is ignored; every cell is created with type 0.
            val viewHolder = adapter.createViewHolder(0, parent)
            return AlbumItemHolder(viewHolder.itemView, viewHolder)
        }

        override fun onBindViewHolder(holder: AlbumItemHolder, position: Int) {
            AppLogger.logDebug("adapter: bindVieHolder p1 $position")
            // Clears the cover first so a recycled cell does not keep the image from its previous
            // position.
            holder.viewHolder.imageCover.setImageURI(null as String?)
            adapter.bindViewHolder(position, holder.viewHolder)
            holder.viewHolder.itemView.setOnClickListener {
                // The position is captured at bind time and the item is looked up when the click
                // happens.
                val albumItem = adapter.getItemAt(position)
                // The album state passes the album title, thumbnail and current item, plus the
                // current title only from a genre section; opened from a genre titled Rock it
                // passes Rock, from an artist null.
                val fragment = TracksLocalFragment().withState(
                    state.copyWith(
                        LocalSection.DEFAULT.album(),
                        albumItem.title,
                        albumItem.thumbnail,
                        state.item,
                        if (state.itemId == LocalSection.DEFAULT.genre())
                            state.title
                        else null,
                        isRestored = false
                    )
                )
                fragment.putArgs {
                    transferScrollPositionData(this)
                }
                switchContent(fragment, true)
            }
            // A long click selects the item at its dots view and consumes the event.
            holder.viewHolder.itemView.setOnLongClickListener(
                object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        adapter.selectItemView(position, holder.viewHolder.dotsView)
                        return true
                    }
                }
            )
        }
    }

    /**
     * The action controller comes from the audios and is asserted non-null.
     */
    override fun createAdapter(audios: AudioSource<*>): SelectableAudiosListAdapter =
        SelectableAudiosListAdapter(
            audios, activity!!, audios.audios.createActionController(this, true)!!,
            listView
        )

    /**
     * If playback starts while the adapter is missing or has fewer than 4 rows, the flag is set
     * and ten placeholder rows are shown; for example 3 rows become 10 placeholders, and once
     * playback stops the view model data comes back.
     */
    override fun onStatusChanged(isPlaying: Boolean?, isTrackLoading: Boolean?) {
        isPlaying?.let {
            if (it) {
                if (adapter == null || adapter!!.getDataCount() < 4) {
                    animateOnStart = true
                    animateItems(adapter)
                    setData(createPlaceholder())
                }
            } else if (animateOnStart) {
                checkActionBarShadowVisibilityOnScroll()
            }
        }
        isTrackLoading?.let {
            if (it) {
                // Only lists of at least 4 rows are touched while a track loads; when loading
                // ends, action mode finishes.
                if (adapter != null && adapter!!.getDataCount() >= 4) {
                    val firstPosition = listView!!.firstVisiblePosition
                    val lastPosition = listView!!.lastVisiblePosition
                    // Example: first visible 5 and last 12 long-clicks positions 6, 7 and 8
                    // through children 1, 2 and 3; the loop stops before the last visible position
                    // and after three rows.
                    var visibleCount = 1
                    var visiblePosition = firstPosition + 1
                    // Long-clicks up to three visible rows following the first one
                    while (visiblePosition < lastPosition && visibleCount <= 3) {
                        val child = listView!!.getChildAt(visibleCount)
                        if (child != null) {
                            onItemLongClick(null, child, visiblePosition, 0)
                        }
                        visiblePosition += 1
                        visibleCount += 1
                    }
                }
            } else actionController.finishActionMode()
        }
    }
}
