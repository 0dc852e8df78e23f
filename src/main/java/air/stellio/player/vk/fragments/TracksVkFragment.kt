/*
 * Shows a VK track list under a playlist header and picks its data from either the playing queue
 * or the state's own list. The header's share, follow/unfollow and download-all buttons are wired
 * when the header is bound. Drag reordering depends on the list. A cached list is moved by
 * adjacent swaps in the adapter list and VkDB inside one transaction. Item 0 sends a reorder
 * request to VkApi and then moves locally, and any other list moves through the base class only.
 * Back handling and placeholder selection both step `state` to `state.previousState`, so they
 * change which state the fragment shows.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.Adapters.SelectableAudiosListAdapter
import air.stellio.player.App
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.AudiosData
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.Fragments.TopPanelHolder
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.setOnClickDebounceListener
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.io
import air.stellio.player.Utils.setTextOrHide
import air.stellio.player.hasBackStack
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkPlaylistSource
import air.stellio.player.vk.dialogs.ShareVkDialog
import air.stellio.player.vk.helpers.MultipleActionVkController
import air.stellio.player.vk.helpers.VkDB
import air.stellio.player.vk.plugin.VkState

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.Observable

open class TracksVkFragment : AbsTracksFragment<VkState, SelectableAudiosListAdapter>() {
    /**
     * Resolved lazily on first use, when `context!!` must be non-null; a true attribute makes
     * `applyHolderColors` tint the share icon.
     */
    private val playlistTopIcShareColored by lazy {
        ResourcesHelper.getBooleanFromAttr(
            R.attr.playlist_top_vk_ic_share_colored, context!!
        )
    }

    /**
     * Same lazy theme lookup; a true attribute makes `applyHolderColors` tint the add button's
     * background.
     */
    private val playlistTopButtonAddColored by lazy {
        ResourcesHelper.getBooleanFromAttr(
            R.attr.playlist_top_vk_button_add_colored, context!!
        )
    }

    override fun isFirstLoadPending(): Boolean = true

    /**
     * When this list is the one playing, the state's queue observable reads PlayingService audios
     * through `CurrentAudiosCallable` at subscription time; otherwise the state's own
     * `audioListQueue` is used.
     */
    override fun createSource(): Observable<AudioSource<*>> {
        return if (isPlayingThisList()) {
            state.getQueueObservable { Observable.fromCallable(CurrentAudiosCallable) }
        } else {
            state.audioListQueue
        }
    }

    /**
     * `fragmentManager!!` throws if the fragment is not attached when the dialog is requested.
     */
    fun showShareDialog(objectId: String, playlistHash: String?) {
        val dialog = ShareVkDialog.newInstance(objectId, playlistHash = playlistHash)
        dialog.showDialog(fragmentManager!!, ShareVkDialog::class.java.simpleName)
    }

    override fun getSearchFragment(): SearchResultFragment
        {
            // The flag lets `onViewCreated` restore this list from the view model when the
            // fragment comes back from the back stack. The search fragment receives the current
            // adapter list as its `filterCache`.
            arguments?.putBoolean("extra.from_search", true)
            return VkSearchResultFragment().apply {
                filterCache = this@TracksVkFragment.adapter?.audioList
            }
        }

    override fun isTabletLayout(): Boolean =
          !state.isQueueModified && (state.hasPrevious || hasBackStack(activity))

    override fun ignoreHostWrapping(): Boolean
        = state.isCachedList

    /**
     * A fragment showing the playing state falls back to the PlayingService list; any other state
     * reloads its data.
     */
    override fun onCancelled() {
        if (state == PlayingService.state) {
            setDataWithHeader(PlayingService.audios, false, false)
        } else {
            loadData()
        }
    }

    /**
     * When the base class does not handle back, the fragment steps to the previous state but still
     * returns false, so the caller goes on with its own back handling.
     */
    override fun onBackPressed(): Boolean {
        val isBackPressHandled = super.onBackPressed()
        if (!isBackPressHandled) {
            state.previousState?.let { state = it }
        }
        return isBackPressHandled
    }

    override fun attachToActivity() {
        super.attachToActivity()
        // Keeps the activity's selected state in line with this fragment's after attaching.
        mainActivity?.selectState(state, false)
    }

    /**
     * Returns null without a previous state. Otherwise it replaces this fragment's state with the
     * previous one, even when no fragment matches, and builds a fragment for it.
     */
    override fun getPlaceholderFragment(): BaseFragment? {
        if (!state.hasPrevious) {
            return null
        }

        return state.previousState?.let { previousState ->
            state = previousState
            // With a filter, itemIds 19 and 20 give friends and groups and every other id gives
            // search results. Without one, ids 0–3 and 7–14 give the music host, 21–23 give news,
            // and 24 and 25 give friends and groups. Any other id gives null. For example, no
            // filter with itemId 9 yields `MyMusicHostFragment`.
            val placeholderFragment = if (state.filter != null) {
                when (state.itemId) {
                    19 -> FriendsVkFragment()
                    20 -> GroupsVkFragment()
                    else -> VkSearchResultFragment()
                }
            } else {
                when (state.itemId) {
                    0, 1, 2, 3, in 7..14 -> MyMusicHostFragment()
                    21, 22, 23 -> NewsHostFragment()
                    24 -> FriendsVkFragment()
                    25 -> GroupsVkFragment()
                    else -> null
                }
            }
            // `state` already holds the previous state here, so the placeholder is bound to it.
            placeholderFragment?.withState(state)
        }
    }

    override fun createHeaderHolder(): PlaylistTopHolder {
        // Large or landscape screens use the land layout attribute, which is resolved through the
        // theme to a layout inflated without attaching to `listView`.
        val useLandVersion = ResourcesHelper.isLarge || ResourcesHelper.isLandscape
        val layoutId = if (useLandVersion) {
            R.attr.playlist_top_vk_land_layout
        } else {
            R.attr.playlist_top_vk_layout
        }
        return PlaylistTopHolder(layoutInflater.inflate(ResourcesHelper.resolveAttrResourceId(layoutId, context!!), listView, false))
    }

    override fun onDrop(from: Int, to: Int) {
        // Adapter positions are converted to data positions first, and a drop onto the same data
        // position does nothing.
        var fromDataPosition = (adapter!! as SelectableAudiosListAdapter).toDataPosition(from)
        val toDataPosition = (adapter!! as SelectableAudiosListAdapter).toDataPosition(to)

        if (fromDataPosition == toDataPosition) {
            return
        }

        // A cached list moves the item by adjacent swaps inside one non-exclusive transaction. For
        // example, moving from 5 to 2 swaps 5↔4, 4↔3 and 3↔2, which carries the item to index 2
        // and shifts the others down by one.
        if (state.isCachedList) {
            VkDB.instance.run {
                db.beginTransactionNonExclusive()

                when {
                    fromDataPosition > toDataPosition -> {
                        while (fromDataPosition > toDataPosition) {
                            swapAudio(fromDataPosition, fromDataPosition - 1, this)
                            fromDataPosition--
                        }
                    }
                    toDataPosition > fromDataPosition -> {
                        while (fromDataPosition < toDataPosition) {
                            swapAudio(fromDataPosition, fromDataPosition + 1, this)
                            fromDataPosition++
                        }
                    }
                }

                // Marking success before `endTransaction` makes the swaps commit instead of
                // rolling back.
                db.setTransactionSuccessful()
                db.endTransaction()

                // `swapAudio` already changed the adapter's list, so only a redraw is needed.
                adapter?.runWithImageLoading(listView) { adapter?.notifyDataSetChanged() }
            }
        } else if (state.itemId == 0) {
            val adapter = adapter!! as SelectableAudiosListAdapter
            val toBehindDuration = when {
                fromDataPosition > toDataPosition -> {
                    if (toDataPosition == 0) 0L else (adapter.getAudio(toDataPosition - 1) as VkAudio).audioId
                }
                else -> (adapter.getAudio(toDataPosition) as VkAudio).audioId
            }

            // The request runs on the io scheduler and its outcome is only logged. `super.onDrop`
            // moves the item locally at once, without waiting for the server.
            VkApi.reorderAudios((adapter.getAudio(fromDataPosition) as VkAudio).audioId, toBehindDuration)
                .io()
                .subscribe(
                    ReorderedAudiosConsumer,
                    ThrowableLogConsumer
                )
            super.onDrop(fromDataPosition, toDataPosition)
        } else {
            // Other lists are reordered only locally by the base class.
            super.onDrop(fromDataPosition, toDataPosition)
        }
    }

    /**
     * Writes the given follow flag into `playlistData`. Only a playlist that is not followed but
     * `isAdded` shows "add" with the frame deactivated; every other case shows "added", activated.
     * The default argument re-applies the stored flag.
     */
    private fun updateAddButtonAppearance(holder: PlaylistTopHolder, data: VkPlaylistSource, isFollowed: Boolean = data.playlistData.isFollowed) {
        data.playlistData.isFollowed = isFollowed
        holder.frameButtonAdd.isActivated = if (!isFollowed && data.playlistData.isAdded) {
            holder.buttonAdd.setText(R.string.add)
            false
        } else {
            holder.buttonAdd.setText(R.string.added)
            true
        }
    }

    override fun bindHolder(holder: TopPanelHolder, data: AudiosData<*>) {
        super.bindHolder(holder, data)

        // The extra header content applies only when both the holder and the data are the VK
        // playlist types.
        if (holder is PlaylistTopHolder && data is VkPlaylistSource) {
            holder.textDescription.setTextOrHide(data.playlistData.description)
            // The share listener is set only for a non-empty description, which is passed as the
            // object id with `accessKey` as the playlist hash.
            if (!data.playlistData.description.isNullOrEmpty()) {
                holder.buttonShare.setOnClickDebounceListener {
                    showShareDialog(data.playlistData.description!!, data.playlistData.accessKey)
                }
            }

            updateAddButtonAppearance(holder, data)
            if (data.playlistData.isFollowable) {
                // Holds the last follow state the server confirmed for this listener. Each click
                // writes the flipped flag, and the call below reads it back to choose between add
                // and delete.
                var isFollowed = data.playlistData.isFollowed
                holder.frameButtonAdd.setOnClickDebounceListener {
                    // The new state is shown right away and the last known one is restored if the request fails
                    updateAddButtonAppearance(holder, data, !isFollowed)
                    (if (data.playlistData.isFollowed) VkApi.addOtherPlaylistToMine(data.playlistData) else VkApi.deletePlaylist(data.playlistData))
                        .io()
                        .subscribe(
                            { isFollowed = data.playlistData.isFollowed },
                            {
                                // Restoring also resets `playlistData.isFollowed`, so the next
                                // click starts from the confirmed value.
                                updateAddButtonAppearance(holder, data, isFollowed)
                                Errors.toastErrorHandler(it)
                            }
                        )
                }
            }

            // Only a `MultipleActionVkController` reacts; with any other controller the click does
            // nothing.
            holder.buttonDownloadAll.setOnClickDebounceListener {
                (actionController as? MultipleActionVkController)?.downloadAll()
            }

            holder.textListenCount.setTextOrHide(data.listenCountText)
            holder.textAuthor.setTextOrHide(data.getSubtitle())
            holder.textSubname.setTextOrHide(data.artistName)

            // The tints are reapplied on each bind, after the holder's views are set.
            applyHolderColors(holder)
        }
    }

    /**
     * Adds VK header tints on top of the base colors. The share icon and add background follow
     * their theme attributes, and the download-all background follows `isShuffleColored`.
     */
    override fun applyHolderColors(holder: TopPanelHolder) {
        super.applyHolderColors(holder)
        if (holder is PlaylistTopHolder) {
            if (playlistTopIcShareColored) {
                holder.buttonShare.setColorFilter(AbsMainActivity.colorFilter)
            }

            if (playlistTopButtonAddColored) {
                holder.buttonAddBackground?.background?.setColorFilter(AbsMainActivity.colorFilter)
            }

            if (isShuffleColored) {
                holder.buttonDownloadAll.background?.setColorFilter(AbsMainActivity.colorFilter)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // An adapter that already exists means the view is recreated for a fragment from the back
        // stack. The check is read before `super.onViewCreated` runs.
        val fromBackStack = adapter != null
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.runAfterAuth {
            // Only after auth, and only for a back-stack fragment that opened search, the list is
            // taken from `dataViewModel`; a null value leaves the view unchanged.
            if (fromBackStack && arguments!!.getBoolean("extra.from_search", false)) {
                val playingAudios = dataViewModel.data as AudioSource<*>?
                playingAudios?.let {
                    setDataWithHeader(it, false, false)
                }
            }
        }
    }

    /**
     * The audio list creates the action controller for this fragment; the `!!` assertions throw if
     * the activity, the controller or `listView` is missing.
     */
    override fun createAdapter(audios: AudioSource<*>): SelectableAudiosListAdapter {
        return SelectableAudiosListAdapter(
            audios,
            activity!!,
            audios.audios.createActionController(this, true)!!,
            listView!!
        )
    }

    override fun onViewReady(view: View) {
        super.onViewReady(view)
        // A cover tag scan starts each time the view becomes ready.
        App.coverImageTagManager.startScan(1, true, false, true)
    }

    /**
     * Moves one item to a neighbouring index in the adapter list and swaps the order of the two
     * rows in VkDB. Both audios are read before the move, so the database gets the pair that
     * traded places; `onDrop` calls this only with adjacent indices.
     */
    private fun swapAudio(from: Int, to: Int, db: VkDB) {
        AppLogger.logDebug("vk: swapAudio from = $from, to = $to")
        val adapter = adapter!! as SelectableAudiosListAdapter
        val audioToBeAdded = adapter.audioList[from]
        val audioToBeRemoved = adapter.audioList[to]
        adapter.audioList.moveItem(from, to, false)
        db.swapOrder(audioToBeAdded as VkAudio, audioToBeRemoved as VkAudio)
    }

    override val isBottomPaddingEnabled: Boolean
        get() = true

    /**
     * Looks up the VK header views once from the inflated layout; `applyHolderColors` reaches
     * `buttonAddBackground` and its background through safe calls.
     */
    class PlaylistTopHolder(root: View) : TopPanelHolder(root) {
        val textListenCount = root.findViewById<TextView>(R.id.textListenCount)
        val textDescription = root.findViewById<TextView>(R.id.textDescription)
        val textAuthor = root.findViewById<TextView>(R.id.textAuthor)
        val textSubname = root.findViewById<TextView>(R.id.textSubname)

        val buttonDownloadAll = root.findViewById<View>(R.id.buttonDownloadAll)

        val buttonAdd = root.findViewById<TextView>(R.id.buttonAdd)
        val buttonAddBackground = root.findViewById<View>(R.id.buttonAddBackground)
        val frameButtonAdd = root.findViewById<View>(R.id.frameButtonAdd)

        val buttonShare = root.findViewById<ImageView>(R.id.buttonShare)
    }
}
