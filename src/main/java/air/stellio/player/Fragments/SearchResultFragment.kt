/*
 * Shows search results for the text in the main activity's search bar as a list of categories, and
 * turns clicks into playback or navigation. State arrives through the "extra.state" argument in
 * onCreate and is written back there on save. initView and onResume hook the search bar so that
 * edits and editor actions reload the results, and onPause drops the editor listener. loadData
 * hands a blank query straight to onDataLoaded as an empty list and sends any other query to the
 * base loader; in both cases the results pass through onSearchDataLoaded and reach the
 * SearchAdapter through bindData. Clicking an audio result either plays within the current queue
 * or starts a new queue from the category's list, while paged or expanded categories open their
 * own fragment.
 */
package air.stellio.player.Fragments

import air.stellio.player.Adapters.SearchAdapter
import air.stellio.player.Datas.AbsAudiosSearchCategory
import air.stellio.player.Datas.PagedSearchState
import air.stellio.player.Datas.SearchCategory
import air.stellio.player.Datas.SearchCategory.SearchItemResponse
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.hasSpaceBelowLastItem
import air.stellio.player.Utils.io
import air.stellio.player.Utils.subscribeEmpty

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView

import androidx.fragment.app.Fragment

import io.reactivex.Observable

import kotlin.math.max

abstract class SearchResultFragment : AbsListFragment<AbsState<*>, SearchAdapter, List<SearchCategory<*, *>>>(),
        TextView.OnEditorActionListener {

    /**
     * When non-null, playing an audio result first runs cacheAudiosForFilter in the background.
     */
    var filterCache: AbsAudios<*>? = null
    var searchPopup: SearchPopupWindow? = null
        private set
    /**
     * Saved under "searchWasPerformed" and read back in initView; it is false on a fresh start.
     */
    var searchPerformed = false
    /**
     * Pixel height of the wait row, read in initView; refreshData needs this much space plus
     * bottomMargin below the last item before it puts the indicator at the bottom.
     */
    private var waitHeight = 0

    override fun getSearchFragment(): SearchResultFragment? = null

    override fun updateSubtitle() {
        setActionBarTitle(ResourcesHelper.getString(R.string.search), R.attr.menu_ic_search)
    }

    /**
     * Posts to the list view so the check runs after layout. If the indicator is not allowed or
     * the adapter is forced empty, the indicator is just hidden. Otherwise, when enough room is
     * left below the last item, the indicator is shown at the bottom; when there is too little
     * room, the indicator is hidden and the adapter's "more" row is shown instead.
     */
    override fun refreshData() {
        adapter?.showMoreItem = false
        listView?.post {
            if (!isWaitIndicatorAllowed() || adapter?.getForceEmpty() == true) {
                hideWaitIndicator()
                return@post
            }
            val hasSpace = listView.hasSpaceBelowLastItem(waitHeight + bottomMargin)
            adapter?.showMoreItem = if (hasSpace) {
                showWaitIndicator(Gravity.BOTTOM)
                false
            } else {
                super.hideWaitIndicator()
                true
            }
        }
    }

    /**
     * Always true, so every text change in the search bar reloads the results.
     */
    val isSearchActive: Boolean
        get() = true

    /**
     * Rebuilds the screen the search was opened from, whose class name is kept in
     * previousFragmentInSearch. That value is empty when there is none, because onCreate turns
     * null into an empty string. The cloned state gets the earlier filter back and has its
     * previous fragment cleared, and the scroll position is then copied into the new fragment's
     * arguments.
     */
    override fun getPlaceholderFragment(): Fragment? {
            AppLogger.logError("#QueueShuffle search previousFragment: state = $state, queue.state = ${PlayingService.state}")
            val previousFragment = state.previousFragmentInSearch

            if (previousFragment.isNullOrEmpty()) {
                return null
            }

            val newState = state.clone()
            newState.previousFragmentInSearch = null
            newState.filter = newState.previousFilter
            newState.previousFilter = null

            val args = Bundle()
            args.putParcelable("extra.state", newState)
            args.putBoolean("extra.from_search", true)
            return instantiate(requireActivity(), previousFragment, args)
                    .putArgs {
                        this@SearchResultFragment.transferScrollPositionData(this, false)
                    }
        }

    /**
     * A recorded previous screen turns on the tablet layout even when the base check does not.
     */
    override fun isTabletLayout(): Boolean = super.isTabletLayout() || !state.previousFragmentInSearch.isNullOrEmpty()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the current state, including the latest filter, back into the arguments so that
        // onCreate reads it again after the fragment is recreated.
        arguments!!.putParcelable("extra.state", state)
        outState.putBoolean("searchWasPerformed", searchPerformed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created with an "extra.state" argument; without one, these !! calls
        // throw.
        @Suppress("UNCHECKED_CAST")
        val state = arguments!!.getParcelable<AbsState<AbsAudio>>("extra.state")!!
        this.state = state
        // Null becomes an empty string, and getPlaceholderFragment and isTabletLayout treat both
        // as meaning there is no previous screen.
        if (this.state.previousFragmentInSearch == null) {
            this.state.previousFragmentInSearch = ""
        }
    }

    override fun hideWaitIndicator() {
        super.hideWaitIndicator()
        adapter?.showMoreItem = false
    }

    /**
     * The filter is always taken from the search bar text, which replaces any value set earlier. A
     * blank query posts updateMainActivity(false) if a load was still running, cancels that load,
     * and delivers an empty list directly; onSearchDataLoaded then shows this as a forced-empty
     * list.
     */
    override fun loadData(forceReload: Boolean) {
        state.filter = mainActivity?.searchBarHelper?.getText()
        if (state.filter.isNullOrBlank()) {
            if (loadDisposable?.isDisposed == false) {
                view?.post {
                    updateMainActivity(false)
                }
            }
            loadDisposable?.dispose()
            onDataLoaded(emptyList(), false, forceReload)
        } else {
            super.loadData(forceReload)
        }
    }

    override fun onPause() {
        super.onPause()
        // isShown backs the companion's isActive, so isActive is true only between onResume and
        // onPause.
        isShown = false
        searchPopup?.dismissPopup()
        mainActivity?.run {
            searchBarHelper?.editText?.setOnEditorActionListener(null)
            resetSearchBar()
        }
    }

    override fun onResume() {
        super.onResume()
        isShown = true
        // The search bar's listeners are set again, as onPause drops them.
        mainActivity?.searchBarHelper?.editText?.setOnEditorActionListener(this)
        mainActivity?.searchBarHelper?.textChangedCallback = { if (isSearchActive) loadData() }
        searchPopup?.setResizeListener { bottom ->
            columnCount = computeBottomSpace(bottom)
        }
    }

    /**
     * Returns how far the list view's bottom edge on screen reaches below the bottom of the
     * visible window, never less than 0. Example: a list top at 200 with height 1600 gives a
     * bottom of 1800; with the window bottom at 1200 the result is 600, and with it at 1900 the
     * result is 0. Without a list view or an activity, it returns 0.
     */
    private fun computeBottomSpace(windowBottom: Int): Int {
        if (listView == null || mainActivity == null) return 0

        // Получаем координаты `ListView`
        val location = IntArray(2)
        listView!!.getLocationOnScreen(location)
        val listViewBottom = location[1] + listView!!.height

        return max(listViewBottom - windowBottom, 0)
    }

    /**
     * The search, done, go and next actions all end editing: the keyboard is hidden and the event
     * is consumed. Any other action returns false, so the default handling runs.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH
                && actionId != EditorInfo.IME_ACTION_DONE
                && actionId != EditorInfo.IME_ACTION_GO
                && actionId != EditorInfo.IME_ACTION_NEXT)
            return false

        if (!isSearchActive) {
            loadData()
        }

        mainActivity?.searchBarHelper?.hideKeyboard()

        return true
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        onSearchItemClick(position)
    }

    /**
     * A long press selects the row through its dots view when it has one, and it is always
     * consumed, so no click follows.
     */
    override fun onItemLongClick(parent: AdapterView<*>, view: View, i: Int, l: Long): Boolean {
        view.findViewById<View?>(R.id.imageDots)?.let {
            adapter?.selectItemView(i, it)
        }
        return true
    }

    override fun onResult(code: Int, pluginId: String?, success: Boolean) {
        super.onResult(code, pluginId, success)
    }

    override fun canRetry(): Boolean {
        // Allows a retry only while this screen's state is the one the playing service holds.
        return state == PlayingService.state
    }

    /**
     * An empty result with a typed query shows a nothing-found message once loading ends. An empty
     * result with no query forces the adapter empty and, on the first load, refreshes the wait
     * indicator. Non-empty results are compared with the playing queue before they are bound.
     */
    open fun onSearchDataLoaded(data: List<SearchCategory<*, *>>) {
        if (data.isEmpty()) {
            val filterSearch = state.filter
            if (!filterSearch.isNullOrBlank()) {
                runAfterLoad {
                    setEmptySubtitleRes(R.string.nothing_found, ResourcesHelper.getString(R.string.try_to_change_searchq))
                }
            } else {
                adapter?.setForceEmpty(true)
                if (isFirstLoadPending()) {
                    refreshData()
                } else {
                    Unit
                }
            }
            return
        }

        val queue = PlayingService.audios
        if (queue.size() != 0) {
            // When some audio category's results equal the playing queue, playAudios is called
            // again with that queue at its current position.
            val newQueue = data.firstOrNull { searchState ->
                searchState is AbsAudiosSearchCategory<*, *> && searchState.results == queue
            }

            if (newQueue != null) {
                mainActivity?.playAudios(queue, PlayingService.currentPosition, true, true, false, 0)
            }
        }
        bindDataLoad(data)
    }

    /**
     * Drops the item at index 3 when the list holds more than three items.
     * @return whether an item was removed
     */
    fun removeOverflowItem(list: MutableList<*>): Boolean {
        // Example: with five items, the fourth (index 3) is removed and four remain; with three or
        // fewer, nothing changes and false is returned.
        val hasMore = list.size > 3
        if (hasMore) {
            list.removeAt(3)
        }
        return hasMore
    }

    /**
     * @param position position in list
     */
    fun onSearchItemClick(position: Int) {
        // Positions of a "more" row are ignored; any other position is mapped to its category and
        // item and then played.
        if (!adapter!!.isMorePosition(position)) {
            val info = SearchCategory.SearchCategoryHelper.getSearchItem(adapter!!.categories, position)
            playSearchItem(info)
        }
    }

    override fun onPositionChanged(position: Int, categoryId: Int) {
        AppLogger.logDebug("playItemInList $position")

        // categoryId is matched against each category's state itemId; an unknown id or a null item
        // does nothing.
        val category = adapter?.categories?.firstOrNull { it.state.itemId == categoryId }
        val item = category?.results?.get(position)

        if (category != null && item != null) {
            val searchResponse = SearchItemResponse(category, item, position)
            playSearchItem(searchResponse)
        }
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        adapter?.notifyDataSetChanged()
    }

    override fun onComplete() {
        adapter?.notifyDataSetChanged()
    }

    fun onItemChanged(position: Int) {
        adapter?.notifyDataSetChanged()
    }

    /**
     * A null item stands for a category row, which opens the category's fragment only when the
     * category is expanded. An item of a paged category also opens that category's fragment. Any
     * other category must be an AbsAudiosSearchCategory with AbsAudios results, or the casts below
     * throw.
     */
    fun playSearchItem(item: SearchItemResponse) {
        saveScrollPosition()

        if (item.item != null) {
            if (item.category is PagedSearchState<*>) {
                switchContent(item.category.createFragment(), true)
            } else {
                val audio = item.item as AbsAudio
                val position = item.position
                val categoryAudios = (item.category as AbsAudiosSearchCategory<*, *>).results as AbsAudios<*>

                // cacheAudiosForFilter is wrapped in an Observable and run through io() and
                // subscribeEmpty, with the message shown passed for errors, rather than being
                // called directly.
                if (filterCache != null) {
                    Observable.fromCallable { cacheAudiosForFilter() }
                            .io()
                            .subscribeEmpty("Error during save audios for filter")
                }

                AppLogger.logError("#QueueShuffle onSearchClick: audios.state = ${categoryAudios.state}")
                val show = false
                val activity = mainActivity
                val queue = PlayingService.audios

                // An explicit track that is not available for this state only shows its error
                // message.
                if (audio.isExplicit && !AbsAudio.isAvailable(audio, false, state)) {
                    ToastManager.showShortMessage(audio.errorMessage)
                    return
                }
                // Tapping the track that is already playing from the same state just expands the
                // player panel.
                if (audio == PlayingService.currentAudio
                        && PlayingService.state == categoryAudios.state) {
                    activity!!.playerPanel().expandPanel()
                    return
                }

                // The track is looked up in the playing queue only when that queue was built from
                // the same state. Example: for position 4, if queue item 4 is this audio, the
                // index is 4 with no search; otherwise indexOf gives its place, or -1 if the audio
                // is absent.
                var index = -1
                if (categoryAudios.state == PlayingService.state) {
                    index = if (position < queue.size() && queue.getItem(position) == audio)
                        position
                    else
                        queue.indexOf(audio)
                }

                // A found index plays inside the existing queue; otherwise the category's list
                // becomes the new queue, starting at position.
                if (index >= 0) {
                    PlayingService.userInteraction = true
                    activity?.playTrack(index)
                } else if (activity != null) {
                    activity.playAudios(categoryAudios, position, false, true, show)
                }
            }
        } else {
            if (item.category.isExpanded) {
                switchContent(item.category.createFragment(), true)
            }
        }
    }

    override fun onDataLoaded(data: List<SearchCategory<*, *>>, showProgress: Boolean, justUpdate: Boolean) {
        super.onDataLoaded(data, showProgress, justUpdate)
        onSearchDataLoaded(data)
    }

    /**
     * The adapter is built once, on the first bind; later binds only replace its categories.
     */
    override fun bindData(data: List<SearchCategory<*, *>>) {
        if (adapter == null) {
            adapter = SearchAdapter(activity!!, listView!!, this, data)
        } else {
            adapter!!.setCategories(data)
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        val context = requireContext()
        waitHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.list_item_wait_height, context)
        searchPerformed = savedInstanceState != null && savedInstanceState.getBoolean("searchWasPerformed", false)
        AppLogger.logDebug("search state = $state")

        // When the state holds no filter, it takes the text already in the search bar, and
        // setSearchText then writes the filter back so that the bar and the state agree.
        if (state.filter.isNullOrEmpty() && !mainActivity?.searchBarHelper?.getText().isNullOrEmpty()) {
            state.filter = mainActivity!!.searchBarHelper!!.getText()
        }

        mainActivity?.setSearchText(state.filter)

        mainActivity?.searchBarHelper?.run {
            editText?.setOnEditorActionListener(this@SearchResultFragment)
            textChangedCallback = {
                if (isSearchActive) {
                    loadData()
                }
            }
        }
        if (state.filter.isNullOrBlank()) {
            mainActivity?.searchBarHelper?.hideKeyboard()
        }
        // The popup is created only on the first load. It is shown from a post so that the content
        // view has a window token by then; without one, showAtAnchor does nothing.
        if (isFirstLoadPending()) {
            mainActivity?.run {
                searchPopup = SearchPopupWindow(this)
            }
            view.post {
                searchPopup?.showAtAnchor()
            }
        }
    }

    /** Each category brings its own item menu (SearchAdapter takes it on a click), so the list has none. */
    override fun createActionController(data: List<SearchCategory<*, *>>): AbsContextMenuController? = null

    /**
     * Called from playSearchItem when filterCache is non-null, inside the Observable set up there.
     */
    abstract fun cacheAudiosForFilter()

    /** Runs the search for the text typed in the search bar. */
    fun search(query: String) {
        state.filter = query
        loadData(false)
    }

    companion object {
        /**
         * True in landscape or on large screens.
         */
        val isWideLayout: Boolean
            get() = ResourcesHelper.isLandscape || ResourcesHelper.isLarge

        /** Set while a search result screen is resumed. */
        private var isShown = false

        /**
         * Reports whether a search result screen is between onResume and onPause; isShown lives in
         * the companion, so all instances share it.
         */
        fun isActive(): Boolean = isShown
    }
}
