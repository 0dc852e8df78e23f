/*
 * Base class for list screens. Each screen loads its data from an Rx Observable that a subclass
 * supplies. The class then binds that data to an adapter on an AbsListView and manages
 * pull-to-refresh, the empty/error view, a debounced wait indicator, saved scroll positions and
 * the clipping of the list under a shifting action bar. Control runs from onCreate (state from
 * arguments), to initView (find views, register listeners), to onViewCreated. There the class
 * either reattaches an existing adapter or starts loadData, or replays data kept in the
 * DataViewModel. loadData sends results to onDataLoaded and failures to onLoadError, which shows
 * the empty state with the error message. Scroll positions travel as parallel stacks
 * (scrollPositionList / scrollPaddingTopList) on the state and through Bundles. onDestroyView
 * undoes the activity and EventBus registrations.
 */
package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Adapters.AbsListAdapter
import air.stellio.player.Datas.DataViewModel
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.w.BackKeyListener
import air.stellio.player.Datas.w.RefreshListener
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.Helpers.ActivityResultHandler
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController.InstanceStateHandler
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.io
import air.stellio.player.Utils.reportOrPrint
import air.stellio.player.Views.CustomGridView
import air.stellio.player.Views.ErrorView
import air.stellio.player.vk.fragments.AbsHostFragment
import air.stellio.player.vk.fragments.TracksVkFragment
import air.stellio.player.vk.plugin.VkPlugin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders

import com.mobeta.android.dslv.DragSortListView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout

/**
 * Subclasses fix the state, adapter and loaded DATA types and provide createSource, bindData and
 * getSearchFragment. The fragment itself is handed to the activity and the list as its refresh,
 * back-key, color-filter and item-click listener.
 */
abstract class AbsListFragment<STATE : AbsState<*>, ADAPTER : AbsListAdapter<*>, DATA>
    : BaseFragment(),
        AbsMainActivity.ColorFilterListener,
        uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener,
        BackKeyListener, RefreshListener,
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Gravity last written to the wait view's layout params, so they are only rewritten when it
     * changes; also the default gravity of showWaitIndicator.
     */
    private var lastGravity: Int = 0
    /**
     * Set through setColumnCount; the wait indicator uses it as its bottom margin whenever it is
     * not centered (see also bottomMargin).
     */
    @JvmField protected var columnCount: Int = 0
    /**
     * Captures the first value setColumnCount stores while this is still 0; once non-zero, a
     * centered wait indicator is moved to bottom gravity with this margin.
     */
    private var initialBottomMargin: Int = 0
    protected var listView: AbsListView? = null
    open lateinit var dataViewModel: DataViewModel<DATA>
    protected lateinit var pullToRefreshLayout: PullToRefreshLayout
    protected lateinit var emptyLayout: ErrorView
    lateinit var state: STATE
    /**
     * Index of the first visible row; together with scrollPaddingTop it is written to the Bundle
     * and replayed by setScrollPosition.
     */
    private var scrollPosition: Int = 0
    /**
     * Pixel offset of the first visible row's top from the list's top padding, negative when the
     * row is partly scrolled off.
     */
    private var scrollPaddingTop: Int = 0
    /**
     * Read from the theme in onViewCreated and set to false if the fast-scroller cannot be reached
     * by reflection, which stops later recoloring.
     */
    private var fastScrollColored: Boolean = false
    /**
     * Thumb drawable found by reflection, kept so later color changes can tint it without
     * reflecting again.
     */
    private var scrollThumbDrawable: Drawable? = null

    /**
     * The running load subscription; loadData disposes it before starting another and
     * onDestroyView disposes it too.
     */
    protected var loadDisposable: Disposable? = null
        private set

    var adapter: ADAPTER? = null

    private var actionBarScrollListener: ActionBarScrollListener? = null
    /**
     * Offset and clip decision last applied by applyActionBarScroll; it skips work while both
     * still match. setActionBarScrollListener resets the state to null to force the next pass.
     */
    private var lastActionBarOffset: Int? = null
    private var lastActionBarState: Boolean? = null
    /**
     * Gates registering with EventBus in initView and unregistering in onDestroyView.
     */
    private var actionBarScrollEnabled: Boolean = false
    private var blockingLoad: Boolean = false
    /**
     * applyActionBarScroll does nothing until this is true; subscribeTouchScrollListener and
     * setScrollTracking turn it on, onDestroyView turns it off.
     */
    private var scrollTracking: Boolean = false
    /**
     * Time of the first touch event seen while the action bar is shifted; 0 means no gesture is
     * being timed, and ACTION_UP resets it.
     */
    private var touchDownTime: Long = 0
    private var firstLoadPending: Boolean = false
    /**
     * Wanted visibility of the wait indicator, set before the debounced view update runs so a
     * later hide can still cancel a pending show.
     */
    private var waitIndicatorVisible: Boolean = false
    private var waitIndicatorAllowed: Boolean = false
    private var waitDrawable: Drawable? = null
    /**
     * Created lazily by showWaitIndicatorView inside the view's updateButtonContainer and dropped
     * in onDestroyView with its drawable.
     */
    private var waitView: View? = null
    private val useDividerHeight = true

    /**
     * showWaitIndicator pushes (gravity, view) pairs through Async.debounce; the callback rechecks
     * waitIndicatorVisible when it runs, so a hideWaitIndicator in between leaves the view hidden.
     */
    private val waitIndicatorSubject = Async.debounce { (gravity, view): Pair<Int, View?> ->
        if (waitIndicatorVisible) showWaitIndicatorView(gravity, view)
    }

    /**
     * Double-tapping the toolbar scrolls to the top only in the tab currently shown; the returned
     * flag tells the activity whether this fragment took the event.
     */
    private val toolbarDoubleClickListener: () -> Boolean = {
        val isActive = isActiveInHost()

        if (isActive) {
            setScrollPosition(0, 0)
        }

        isActive
    }

    /**
     * Key used with setRefreshing/resetRefreshing: class name plus the fragment's index in its
     * host, e.g. index 2 gives the name followed by "2"; fragments outside a host use index 0.
     */
    private fun getFragmentKey(): String {
        val parentFragment = parentFragment as? AbsHostFragment
        val index = parentFragment?.indexOfFragment(this) ?: 0
        return javaClass.name + index
    }

    open fun updateSubtitle() {
        // A null display title becomes an empty string.
        setActionBarTitle(state.displayTitle.orEmpty(), state.menuIcon)
    }

    protected open fun refreshData() {
        // Shows the wait indicator while the first load is still pending, otherwise hides it.
        if (isFirstLoadPending()) {
            showWaitIndicator()
        } else {
            hideWaitIndicator()
        }
    }

    fun getGridItemWidth(): Int {
        // Usable width is the window width minus the left controls margin, split by the integer
        // column-count resource with integer division, e.g. (1080 - 80) / 3 = 333.
        val width = ResourcesHelper.getWindowWidth(activity!!.windowManager) - resources.getDimensionPixelSize(R.dimen.controls_left_margin)
        return width / context!!.resources.getInteger(R.integer.list_grid_column_count)
    }

    open fun isWaitIndicatorAllowed() = waitIndicatorAllowed

    protected open fun hasDividerHeight(): Boolean {
        return useDividerHeight
    }

    protected fun getActionController(): AbsContextMenuController? = adapter?.getActionController()

    protected val bottomMargin: Int
        get() = columnCount

    protected open fun isTabletLayout(): Boolean {
        return ResourcesHelper.isTablet
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Scroll position is captured first so the two keys below hold the current values;
        // onActivityCreated reads them back.
        super.onSaveInstanceState(outState)

        getActionController()?.run {
            if (this is InstanceStateHandler) {
                saveState(outState)
            }
        }

        saveScrollPosition()

        outState.putInt("scrollPosition", scrollPosition)
        outState.putInt("scrollPaddingTop", scrollPaddingTop)

        // state is a mutable property, so Kotlin cannot smart-cast it and an explicit cast is
        // needed.
        if (state is LocalState) {
            val state = state as LocalState
            outState.putIntegerArrayList("scrollPositionList", state.scrollPositionList)
            outState.putIntegerArrayList("scrollPaddingTopList", state.scrollPaddingTopList)
        }
    }

    fun getHeaderViewsCount(): Int {
        return (listView as? ListView)?.headerViewsCount ?: 0
    }

    protected open fun hideWaitIndicator() {
        // The flag is cleared before the view is hidden so a debounced show already in flight does
        // nothing.
        waitIndicatorVisible = false
        waitView?.visibility = View.GONE
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun createDataViewModel(): DataViewModel<DATA> {
        // Scoped to this fragment, so loaded data outlives a recreated view; one ViewModel class
        // serves every DATA type, hence the unchecked cast.
        return ViewModelProviders
                .of(this)
                .get(DataViewModel::class.java) as DataViewModel<DATA>
    }

    fun isActiveInHost(): Boolean {
        // True with no parent or a parent that is not an AbsHostFragment; inside a host, true only
        // for the host's current tab.
        return parentFragment?.let { (it as? AbsHostFragment)?.isTabCurrent(this) }
                ?: true
    }

    open fun isActionBarScrollEnabled() = actionBarScrollEnabled

    protected open fun isBlockingLoad() = blockingLoad

    fun isFooterPosition(position: Int): Boolean {
        // Rows are numbered headers first, then items, then footers; with 1 header and 10 items,
        // positions 0 / 1–10 / 11+ are header / item / footer.
        return position >= getItemCount() + getHeaderViewsCount()
    }

    override fun onDestroyView() {
        // Undoes, step by step, what initView and onViewCreated registered with EventBus and the
        // activity.
        super.onDestroyView()

        if (isActionBarScrollEnabled()) {
            val eventBus = EventBus.getDefault()
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        }

        AppLogger.logDebug("onDestroyView in fragment, isAdded = " + isAdded)
        loadDisposable?.dispose()

        mainActivity?.let {
            // Only the visible tab resets the activity's refresh indicator under this fragment's
            // key.
            if (isActiveInHost()) {
                it.resetRefreshing(getFragmentKey())
            }
            // Only fragments outside a host fragment drop the activity-wide listeners here.
            if (parentFragment !is AbsHostFragment) {
                it.removeColorFilterListener(this)
                it.setRefreshListener(null)
                it.setBackKeyListener(null)
            }
            // Clearing the search callback stops the activity's search bar from holding a lambda
            // that captures this fragment's state.
            it.searchBarHelper?.textChangedCallback = null
            it.removeToolbarDoubleClickListener(toolbarDoubleClickListener)
        }

        // Scroll tracking stops, the adapter is released and the wait view is dropped, so the next
        // view builds them afresh.
        scrollTracking = false
        adapter?.release()
        waitView = null
        waitDrawable = null
    }

    open fun isFirstLoadPending(): Boolean {
        return firstLoadPending
    }

    fun isRegularItem(position: Int): Boolean {
        return !isHeaderPosition(position) && !isFooterPosition(position)
    }

    fun getItemCount(): Int {
        return adapter?.count ?: 0
    }

    fun isHeaderPosition(position: Int): Boolean {
        return getHeaderViewsCount() > position
    }

    open fun postStopRefresh() {
        // Only navigable states drive the activity's refresh indicator; the stop is posted to the
        // layout's queue rather than run inline.
        if (state.isNavigable) {
            pullToRefreshLayout.post { updateMainActivity(false) }
        }
    }

    protected fun setColumnCount(columnCount: Int) {
        // An unchanged value does nothing.
        if (columnCount != this.columnCount) {
            this.columnCount = columnCount
            if (initialBottomMargin == 0) {
                initialBottomMargin = columnCount
            }

            // A null adapter compares as null, not false, so no refresh happens before an adapter
            // exists.
            if (isWaitIndicatorAllowed() && adapter?.getForceEmpty() == false) {
                refreshData()
            }
        }
    }

    fun closeSearchIfNeeded(): Boolean {
        // Search result screens keep the search bar open. Other lists close it, restore their
        // title and rebuild the menu, and report the back press as consumed.
        return if (this !is SearchResultFragment
                && mainActivity?.searchBarHelper != null) {
            mainActivity?.closeSearch()
            updateSubtitle()
            activity?.invalidateOptionsMenu()
            true
        } else {
            false
        }
    }

    override fun onBackPressed(): Boolean {
        // A stale fragment never consumes back; otherwise closing the search bar takes precedence
        // over navigating back.
        return !isStale && (closeSearchIfNeeded() || handleBackPress())
    }

    override fun onStart() {
        super.onStart()

        // Selecting this fragment's state in the activity waits for the activity's posted actions
        // and then for one more handler turn, and happens only for the visible tab.
        mainActivity?.postAction {
            if (isActiveInHost()) {
                App.handler.post {
                    mainActivity?.selectState(state)
                }
            }
        }
    }

    open fun attachToActivity() {
        // Applies the current global color filter before pull-to-refresh is wired to this
        // fragment.
        onColorFilterChanged(AbsMainActivity.colorFilter)

        mainActivity!!.setupPullToRefresh(this, pullToRefreshLayout)
    }

    fun updatePullToRefreshMargin() {
        // Only fragments inside a parent get a top margin equal to the ad banner height, or 0 when
        // there is no ad controller.
        if (!isStale && parentFragment != null) {
            val adController = mainActivity?.adController
            ViewUtils.setMargins(pullToRefreshLayout, top = if (adController != null) adController.getBannerHeight() else 0)
        }
    }

    override fun handleBackPress(): Boolean {
        // An unfiltered tracks list does not consume back; a filtered one falls through and may go
        // back to the previous state.
        if (state.isTracksState()) {
            if (state.filter == null) {
                return false
            }
        }

        var prevBackState = state.previousState
        if (prevBackState != null && prevBackState.isTracksState()) {
            // The tracks fragment to return to is chosen by plugin: the VK tracks screen for the
            // VK plugin, the local one otherwise.
            val tracksFragment: BaseFragment = if (state.pluginId == VkPlugin.pluginPackage) TracksVkFragment()
            else TracksLocalFragment()

            // When the queue was changed, going back shows the playing service's current queue
            // state instead of the stored previous state.
            if (state.isQueueModified) {
                prevBackState = PlayingService.audios.state
            }

            prevBackState.onSelected()

            // The value 2 is stored as the queue-modified mark on states that need a mode reset.
            if (prevBackState.needsModeReset()) {
                prevBackState.queueModified = 2
            }

            switchContent(tracksFragment.withState(prevBackState))
            return true
        }

        // On phones a subclass can supply a placeholder to fall back to; tablets and lists without
        // one leave back unhandled.
        if (!ResourcesHelper.isTablet) {
            getPlaceholderFragment()?.let {
                switchContent(it, false)
                return true
            }
        }
        return false
    }

    protected fun showEmptyLayout() {
        // Forces the adapter to report empty so only the default empty view shows, and rewires
        // pull-to-refresh so it still works there.
        adapter?.setForceEmpty(true)
        emptyLayout.showDefault()
        mainActivity!!.setupPullToRefresh(this, pullToRefreshLayout)
    }

    fun subscribeTouchScrollListener() {
        // Tracking starts on the list's next message-queue pass and syncs at once with the
        // activity's current action bar offset.
        if (mainActivity != null && actionBarScrollListener != null) {
            listView?.post {
                scrollTracking = true
                syncActionBarScroll()
            }
        }
    }

    fun saveScrollPosition() {
        val listView = listView
        if (listView != null) {
            scrollPosition = listView.firstVisiblePosition
            val firstChild = listView.getChildAt(0)
            // Offset is measured from the list's top padding, e.g. a first child at top 30 in a
            // list padded 10 gives 20; with no children it is 0.
            scrollPaddingTop = if (firstChild != null) firstChild.top - listView.paddingTop else 0
        }
    }

    protected fun showWaitIndicatorView(gravity: Int, view: View?) {
        // No view means nothing to attach the indicator to.
        if (view == null) return
        val wv = waitView
        if (wv != null) {
            wv.visibility = View.VISIBLE
        } else {
            // The first call builds the indicator from the activity and tints it with the current
            // global filter; later calls only make it visible again.
            val waitContainer = view.findViewById<ViewGroup>(R.id.updateButtonContainer)
            val pair = mainActivity!!.createWaitIndicator(waitContainer)
            waitDrawable = pair.second
            waitView = pair.first
            waitDrawable?.colorFilter = AbsMainActivity.colorFilter
            waitContainer.addView(waitView)
        }

        var gravity2 = gravity
        // Centered requests become bottom-aligned with initialBottomMargin once that margin
        // exists, e.g. margin 48 gives BOTTOM with 48. Non-centered requests keep their gravity
        // and use columnCount as the margin.
        val bottomMargin = if (gravity == Gravity.CENTER) {
            if (initialBottomMargin != 0) {
                gravity2 = Gravity.BOTTOM
            }

            initialBottomMargin
        } else {
            columnCount
        }

        if (gravity2 != this.lastGravity) {
            this.lastGravity = gravity2
            val layoutParams = waitView!!.layoutParams as FrameLayout.LayoutParams
            layoutParams.gravity = gravity2
        }

        val margins = waitView!!.layoutParams as ViewGroup.MarginLayoutParams
        margins.bottomMargin = bottomMargin

        // A hide that arrived while the view was being set up still wins.
        if (!waitIndicatorVisible) hideWaitIndicator()
    }

    open fun bindDataLoad(data: DATA) {
        // On first bind, whatever adapter bindData leaves in adapter is set on the list and its
        // item animation is reset. Later binds clear the forced-empty flag and reattach the
        // adapter only if the list lost it.
        emptyLayout.hide()

        if (adapter == null) {
            bindData(data)

            listView!!.adapter = adapter

            animateItems(adapter)
        } else {
            adapter!!.setForceEmpty(false)

            bindData(data)

            if (listView!!.adapter == null) {
                listView!!.adapter = adapter
            }
        }

        // Hides or shows the wait indicator according to whether the first load is still pending.
        if (isWaitIndicatorAllowed()) {
            refreshData()
        }
    }

    /**
     * Сохранить текущую позицию прокрутки для дальнейшего восстановления из state
     */
    fun saveCurrentScrollPosition(state: AbsState<*>) {
        // Pushes the current position onto the state's stacks; restoreScrollPosition or
        // restoreScrollPositionData pops it later.
        saveScrollPosition()

        state.scrollPositionList.add(scrollPosition)
        state.scrollPaddingTopList.add(scrollPaddingTop)
    }

    open fun loadData(afterCreation: Boolean = false) {
        AppLogger.logDebug("sort: loadData. afterCreation $afterCreation isKilled = ${isStale}")

        // A load started at view creation leaves the refresh indicator alone; other loads of
        // navigable states turn it on.
        if (state.isNavigable && !afterCreation) {
            updateMainActivity(true)
        }
        loadDisposable?.dispose()

        // The previous subscription is disposed even when the fragment is stale and no new load
        // starts.
        if (isStale) {
            AppLogger.logDebug("loadData called when fragment is null!")
            return
        }

        // The host may wrap the source; the subscription is disposed automatically on ON_DESTROY.
        // Results are delivered with justUpdate equal to afterCreation, and errors go to
        // onLoadError.
        loadDisposable = createSource()
                .wrappedObservable()
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    if (isStale) {
                        AppLogger.logInfo("onLoadData is called when fragment is null!")
                    } else {
                        onDataLoaded(it, showProgress = true, justUpdate = afterCreation)
                    }
                }, { onLoadError(it) })
    }

    open fun updateMainActivity(notify: Boolean) {
        // Reports refresh status under the shared "fragment_main" tag, with this fragment's key
        // and whether it is the visible tab.
        mainActivity?.setRefreshing("fragment_main", notify, getFragmentKey(), isActiveInHost())
    }

    fun transferScrollPosition(bundle: Bundle) {
        // Saves the current position onto the state and writes both stacks into the bundle.
        transferScrollPositionData(bundle)
    }

    /**
     * Показать анимированный индикатор обновления поверх списка
     */
    protected fun showWaitIndicator(gravity: Int = lastGravity, view: View? = getView()) {
        // Defaults reuse the last gravity and the fragment's root view; the view change itself
        // runs through the debounced subject.
        waitIndicatorVisible = true
        waitIndicatorSubject.onNext(gravity to view)
    }

    protected fun setupGridView(column: Int,
                                padding: Int,
                                firstColumnWidth: Int): Int {
        // Swaps the list for a grid in the same layout. The grid takes android.R.id.list and this
        // fragment's click listeners, and the empty view is rebuilt around it.
        pullToRefreshLayout.removeView(listView)
        val gridView: GridView = CustomGridView(activity!!)
        gridView.id = android.R.id.list
        emptyLayout = ErrorView(activity, gridView)
        gridView.onItemClickListener = this
        gridView.onItemLongClickListener = this
        // Column width is (window width - left controls margin - 2 * padding) / columns, e.g.
        // (1080 - 80 - 40) / 4 = 240, which is also the return value.
        val width = ((ResourcesHelper.getWindowWidth(activity!!.windowManager) - resources.getDimensionPixelSize(R.dimen.controls_left_margin) - 2 * padding) / column)
        gridView.columnWidth = width
        gridView.numColumns = column
        gridView.selector = ColorDrawable(Color.TRANSPARENT)
        gridView.setPadding(firstColumnWidth, 0, 0, 0)
        gridView.stretchMode = GridView.NO_STRETCH
        gridView.setClipToPadding(false)
        gridView.isFastScrollEnabled = true
        pullToRefreshLayout.addView(gridView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        listView = gridView
        return width
    }

    @SuppressLint("PrivateResource")
    protected fun addMenuItems(menu: Menu) {
        // No new-playlist action is added while the search bar is open.
        if (mainActivity?.searchBarHelper != null) {
            return
        }

        menu.add(Menu.NONE, R.id.itemNewPlaylist, 10, getString(R.string.new_playlist))
                .setIcon(ResourcesHelper.resolveAttrResourceId(R.attr.action_bar_icon_to_playlist, activity!!))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A state passed under "extra.state" replaces the current one; without arguments state
        // stays unset until something else assigns it.
        setHasOptionsMenu(true)
        // the state that withState handed on
        arguments?.getParcelable<STATE>("extra.state")?.let { state = it }
    }

    fun restoreScrollPositionData(state: AbsState<*>): AbsState<*> {
        // An empty stack is filled from the arguments; both keys are expected together, as
        // transferScrollPositionData writes them.
        if (state.scrollPositionList.isEmpty() && arguments != null) {
            val scrollPositionList = arguments!!.getIntegerArrayList("scrollPositionList")
            if (scrollPositionList != null) {
                state.scrollPositionList = scrollPositionList
                state.scrollPaddingTopList = arguments!!.getIntegerArrayList("scrollPaddingTopList")!!
            }
        }

        if (state.scrollPositionList.isNotEmpty()) {
            // The top entry is popped into scrollPosition / scrollPaddingTop only when the
            // arguments carry "scrollPositionRestored", which transferScrollPositionData sets when
            // it does not push a new position.
            if (arguments?.getBoolean("scrollPositionRestored", false) == true) {
                val pos = state.scrollPositionList.lastIndex
                if (pos >= 0) {
                    scrollPosition = state.scrollPositionList[pos]
                    scrollPaddingTop = state.scrollPaddingTopList[pos]
                    state.scrollPositionList.removeAt(pos)
                    state.scrollPaddingTopList.removeAt(pos)
                }
            }
        }

        return state
    }

    fun runAfterLoad(block: () -> Unit) {
        // While the first load is pending, block is not run at all. The list is forced empty with
        // a centered wait indicator instead, unless pull-to-refresh is already spinning.
        if (isWaitIndicatorAllowed() && isFirstLoadPending()) {
            if (!pullToRefreshLayout.isRefreshing) {
                emptyLayout.hide()

                adapter?.setForceEmpty(true)
                showWaitIndicator(Gravity.CENTER)
            }
        } else {
            block()
        }
    }

    fun restoreScrollPosition(state: AbsState<*>) {
        // Applies the top of the stack and then pops it, so each saved position is used once.
        if (state.scrollPositionList.lastIndex >= 0) {
            setScrollPosition(state.scrollPositionList.last(),
                    state.scrollPaddingTopList.last())

            removeLastScrollPosition(state)
        }
    }

    fun setScrollPosition(position: Int = scrollPosition, top: Int = scrollPaddingTop) {
        // Values are stored first, so a later call with default arguments reapplies them.
        this.scrollPosition = position
        this.scrollPaddingTop = top

        // Posted so it runs once the list can lay out.
        listView?.post {
            // A ListView takes the exact row and offset. Other lists jump only if the first
            // visible row differs, then use a zero-duration smooth scroll to apply the offset.
            if (listView is ListView) {
                (listView as ListView).setSelectionFromTop(position, top)
            } else if (listView?.firstVisiblePosition != position) {
                listView?.setSelection(position)
                listView?.smoothScrollToPositionFromTop(position, top, 0)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)

        // Registration is checked first, so repeated view creation does not register twice.
        if (isActionBarScrollEnabled()) {
            val eventBus = EventBus.getDefault()
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
        }
        updateSubtitle()

        listView = view.findViewById(android.R.id.list)
        // Theme attributes may remove dividers and add a themed footer, but only for an unmodified
        // state shown in a ListView.
        if (state.isUnmodified) {
            (listView as? ListView)?.let {
                if (ResourcesHelper.getBooleanFromAttr(R.attr.album_list_is_remove_divider, context!!)) {
                    it.dividerHeight = 0
                }

                val footerHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.album_list_footer_height, context!!)
                if (footerHeight != 0) {
                    val v = View(context!!)
                    v.background = ResourcesHelper.getDrawableFromAttr(R.attr.album_list_footer_background, context!!)
                    v.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight)
                    it.addFooterView(v)
                }
            }
        }
        // The empty view is bound to this list; setupGridView replaces it when the list becomes a
        // grid.
        emptyLayout = ErrorView(activity, listView)

        listView!!.onItemClickListener = this
        listView!!.onItemLongClickListener = this

        pullToRefreshLayout = view.findViewById(R.id.pullToRefresh)
        // Only the visible tab takes over the activity's pull-to-refresh.
        if (isActiveInHost()) {
            mainActivity!!.setupPullToRefresh(this, pullToRefreshLayout)
        }

        mainActivity?.addToolbarDoubleClickListener(toolbarDoubleClickListener)

        // a short tap on a nested list while the action bar is shifted brings the action bar back
        if (parentFragment is AbsHostFragment) {
            // The listener always returns false, so the list still gets every touch; it only
            // watches for short taps.
            pullToRefreshLayout.setOnTouchListener { _: View, motionEvent: MotionEvent ->
                if (mainActivity!!.actionBarOffset != 0 && isActiveInHost()) {
                    val listView = listView
                    // Touches are not timed when the activity says this list is not clipped under
                    // the action bar.
                    if (listView != null && !mainActivity!!.shouldClipToList(listView, adapter)) {
                        return@setOnTouchListener false
                    }
                    if (touchDownTime == 0.toLong())
                        touchDownTime = System.currentTimeMillis()
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        // A gesture shorter than 200 ms counts as a tap and tells the listener to
                        // show the action bar again.
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            actionBarScrollListener?.onActionBarScroll(false, null, false)
                        }
                        touchDownTime = 0
                    }
                }

                false
            }
        }

        // Created last in initView; onViewCreated and the load callbacks read it, and reading the
        // lateinit before this line throws.
        dataViewModel = createDataViewModel()
    }

    override fun onNeedToRefresh(justNotify: Boolean,
                                 reloadImages: Boolean,
                                 item: Int?,
                                 items: ArrayList<Int>?) {
        // Ignored once stale; an item id that is not this state's also leaves the list alone.
        if (isStale) return

        AppLogger.logDebug("sort: onNeedToRefresh item = $item, justNotify = $justNotify, reloadImages = $reloadImages")

        if (item != null && item != state.itemId) {
            return
        }

        // Neither flag means a full reload. Either flag keeps the data, reselects this state in
        // the side menu if it is selected there, and redraws the rows.
        if (!justNotify && !reloadImages) {
            loadData()
        } else {
            mainActivity?.let {
                it.menuFragment?.let { menuFragment ->
                    if (menuFragment.isStateSelected(state)) {
                        mainActivity?.selectState(state, true)
                    }
                }
            }

            adapter?.notifyDataSetChanged()
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        AppLogger.logDebug("pull: onChangeColor call! emptyLayout = $emptyLayout")
        // The empty view, the fast-scroll thumb and the wait indicator all follow the global color
        // filter.
        emptyLayout.setBackgroundFilter(colorFilter)
        setScrollBarParams(colorFilter)
        waitDrawable?.colorFilter = colorFilter
    }

    fun refreshPosition(position: Int, pluginId: String, needSetIndex: Boolean, items: AbsAudios<*>?) {
        // Only lists of the same plugin react.
        if (state.pluginId == pluginId && adapter != null) {
            // One row is redrawn when a tracks list receives items big enough for the position. If
            // needSetIndex is set, those items must also be the very queue the service plays.
            // Otherwise the whole adapter is redrawn.
            if (items != null
                    && state.isTracksState()
                    && items.size() > position
                    && (!needSetIndex || PlayingService.audios === items)) {
                items.notifyItemChanged(position)
                return
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    protected fun setEmptySubtitleRes(titleRes: Int, subtitle: String) {
        setEmptyState(getString(titleRes), subtitle)
    }

    protected open fun setEmptyState(title: String, subtitle: String) {
        // Forces the adapter empty and shows the given title and subtitle. It keeps
        // pull-to-refresh working for the visible tab and hides the wait indicator.
        adapter?.setForceEmpty(true)
        emptyLayout.showDefault()

        emptyLayout.setTitle(title)
        emptyLayout.setSubtitle(subtitle)
        if (isActiveInHost()) {
            mainActivity!!.setupPullToRefresh(this, pullToRefreshLayout)
        }

        if (isWaitIndicatorAllowed()) {
            hideWaitIndicator()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. The padding list is read with !! because
            // both lists are saved together.
            scrollPosition = savedInstanceState.getInt("scrollPosition", 0)
            scrollPaddingTop = savedInstanceState.getInt("scrollPaddingTop", 0)
            val scrollPositionList = savedInstanceState.getIntegerArrayList("scrollPositionList")
            if (scrollPositionList != null) {
                state.scrollPositionList = scrollPositionList
                state.scrollPaddingTopList = savedInstanceState.getIntegerArrayList("scrollPaddingTopList")!!
            }
        }

        // With default arguments, this applies the restored position, or 0/0 on a fresh start.
        setScrollPosition()
        // The action bar is shown without animation for the new screen.
        mainActivity?.showActionBar(animated = false)
        mainActivity?.invalidateControls()
    }

    override fun onRefreshStarted(view: View?) {
        // Pull-to-refresh starts a full load that also turns on the activity's refresh indicator.
        loadData()
    }

    /** A load that reports progress keeps the refresh indicator on until it completes. */
    override fun onProgress(progress: Int) {
        // Keeps the refresh indicator on while a load reports progress.
        updateMainActivity(true)
    }

    override fun onComplete() {
        postStopRefresh()
    }

    /**
     * A failed request shows its message in the empty state; a successful one just ends the
     * refresh.
     */
    override fun onResult(responseCode: Int, message: String?, withProgress: Boolean) {
        // A message is shown only when there is no adapter or it is empty; a list that already has
        // rows keeps them.
        postStopRefresh()
        if (message != null && (adapter == null || adapter!!.isEmpty)) {
            setEmptyState(message, "")
        }
    }

    /**
     * Retrying is allowed until the fragment is stale.
     */
    override fun canRetry(): Boolean = !isStale

    protected fun <T> Observable<T>.wrappedObservable(ignoreHost: Boolean = ignoreHostWrapping(),
                                                      blocking: Boolean = isBlockingLoad(),
                                                      taskName: String = "default"): Observable<T> {
        // Inside a host, the host may wrap the source with blocking and a task name; with no host,
        // or a null result, the source is used unchanged.
        if (!ignoreHost) {
            val hostFragment = parentFragment as? AbsHostFragment
            hostFragment?.wrapObservable(this, this@AbsListFragment, blocking, taskName)?.let {
                return it
            }
        }
        return this
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemSearch) {
            // Opening search shows the bar and keyboard and rebuilds the menu. The title is
            // blanked unless a search result screen is already active.
            mainActivity?.showSearchBar(null)
            activity?.invalidateOptionsMenu()
            mainActivity?.searchBarHelper?.showKeyboard()

            if (!SearchResultFragment.isActive()) {
                mainActivity?.toolbar?.title = ""
            }

            // The first letter opens this list's search screen (back returns here); later ones
            // search on it.
            val activity = mainActivity
            // Each text change either runs the query on the shown search screen or opens one for
            // the first time.
            mainActivity?.searchBarHelper?.textChangedCallback = { query ->
                val shown = activity?.supportFragmentManager?.findFragmentById(R.id.content) as? SearchResultFragment
                if (shown != null) shown.search(query.toString())
                else getSearchFragment()?.let { search ->
                    val searchState = state.clone()
                    // The cloned state records this class and its old filter, so going back from
                    // search can rebuild this list; this list's own state is not changed.
                    searchState.previousFragmentInSearch = javaClass.name
                    searchState.previousFilter = state.filter
                    searchState.filter = query.toString()
                    switchContent(search.withState(searchState), true)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    open fun onDataLoaded(data: DATA, showProgress: Boolean, justUpdate: Boolean) {
        // The base version only ends the refresh and caches the data in the ViewModel, so a
        // recreated view can rebind it without loading again.
        postStopRefresh()
        if (hasViewModelData()) {
            dataViewModel.data = data
        }
    }

    protected fun animateItems(adapter: AbsListAdapter<*>?) {
        adapter?.resetAnimationState()
    }

    open fun onLoadError(throwable: Throwable) {
        // The refresh indicator stops and the error is reported.
        updateMainActivity(false)
        throwable.reportOrPrint()
        if (hasViewModelData()) {
            // Clearing the cached data makes the next view creation load again instead of
            // replaying stale data.
            dataViewModel.data = null
        }
        setEmptySubtitleRes(R.string.error, Errors.toErrorMessage(throwable))
    }

    fun removeLastScrollPosition(state: AbsState<*>) {
        // Pops the top entry of both stacks together so they stay the same length; an empty stack
        // is left alone.
        val lastScrollPositionIndex = state.scrollPositionList.lastIndex
        if (lastScrollPositionIndex >= 0) {
            state.scrollPositionList.removeAt(lastScrollPositionIndex)
            state.scrollPaddingTopList.removeAt(lastScrollPositionIndex)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val controller = getActionController()
        // The item menu controller gets the first chance at the result and stops further handling
        // when it consumes it.
        if (controller is ActivityResultHandler && controller.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A themed top divider is added unless an unmodified state's theme removes it; its height
        // is 0 when hasDividerHeight is false.
        val removeDividerTop = if (state.isUnmodified) {
            ResourcesHelper.getBooleanFromAttr(R.attr.playlist_top_is_remove_list_divider_top, context!!)
        } else {
            false
        }
        if (!removeDividerTop && ResourcesHelper.getBooleanFromAttr(R.attr.list_divider_top, context!!)) {
            val dividerHeight = if (hasDividerHeight()) {
                ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.list_divider_height, context!!)
            } else {
                0
            }
            ViewUtils.addTopDivider(listView, dividerHeight)
        }

        if (savedInstanceState != null) {
            // The item menu controller restores its own saved state only when there is saved
            // state.
            getActionController()?.run {
                if (this is InstanceStateHandler) {
                    restoreState(savedInstanceState)
                }
            }
        }

        fastScrollColored = ResourcesHelper.getBooleanFromAttr(R.attr.list_fastscroll_colored, activity!!)
        emptyLayout.setBackgroundFilter(AbsMainActivity.colorFilter)

        val scrollBarTopOffset = (parentFragment as? AbsHostFragment)?.actionBarHeight
        // From API 23, inside a host with an action bar height, the fast-scroll thumb is inset by
        // that height so it starts below the bar.
        val thumbDrawable = if (scrollBarTopOffset != null && scrollBarTopOffset != 0 && Build.VERSION.SDK_INT >= 23) {
            InsetDrawable(ResourcesHelper.getDrawableFromAttr(android.R.attr.fastScrollThumbDrawable, context!!),
                    0, scrollBarTopOffset, 0, 0)
        } else {
            null
        }
        setScrollBarParams(AbsMainActivity.colorFilter, true, thumbDrawable)
        updatePullToRefreshMargin()

        // An adapter from an earlier view, with ViewModel data in use, is simply reattached to the
        // new list and nothing reloads.
        if (adapter != null && hasViewModelData()) {
            adapter!!.attachListView(listView!!)
        } else {
            if (isWaitIndicatorAllowed()) {
                // A search screen shows the wait indicator only for a non-blank query, since an
                // empty query loads nothing to wait for.
                if (this is SearchResultFragment) {
                    val query = (this as SearchResultFragment).state.filter
                    if (!query.isNullOrBlank()) {
                        showWaitIndicator(Gravity.CENTER, view)
                    }
                } else {
                    showWaitIndicator(Gravity.CENTER, view)
                }
            }

            // Cached ViewModel data is replayed with showProgress off; with no cache, or no
            // ViewModel use, a load starts marked as after creation.
            if (hasViewModelData()) {
                val data = dataViewModel.data
                if (data == null) {
                    loadData(true)
                } else {
                    onDataLoaded(data, false, true)
                }
            } else {
                loadData(true)
            }
        }

        val mainActivity = mainActivity
        // The activity is told about a new fragment only on a fresh start, not on restore.
        if (savedInstanceState == null) {
            mainActivity!!.onNewFragmentShown()
        }
        val parent = parentFragment
        // In a host, only the current tab takes refresh and back keys, and color changes reach it
        // through the host; a standalone list registers for all three.
        if (parent != null && parent is AbsHostFragment) {
            if (parent.isTabCurrent(this)) {
                mainActivity!!.setRefreshListener(this)
                mainActivity.setBackKeyListener(this)
            }
        } else {
            mainActivity!!.addColorFilterListener(this)
            mainActivity.setRefreshListener(this)
            mainActivity.setBackKeyListener(this)
        }
        if (isBottomPaddingEnabled) listView?.let {
            // The last rows can scroll out from under the collapsed player.
            it.clipToPadding = false
            // Bottom padding is the themed control height.
            ViewUtils.applyPadding(it, bottom = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.control_height, it.context))
        }
        // Subclass hook run last, after listeners and loading are set up.
        onViewReady(view)
    }

    /** Lists whose last rows would stay under the collapsed player pad their bottom. */
    open val isBottomPaddingEnabled: Boolean
        get() = false

    /** Called once the view is set up and its data is bound or loading. */
    open fun onViewReady(view: View) {}

    /** The list's rows changed in the library (a playlist renamed or deleted): they are read again, action bar tracking on. */
    fun setScrollTracking() {
        // The reload starts first; then tracking turns on and a forced sync reapplies the clip
        // even if the offset has not changed.
        loadData()
        scrollTracking = true
        syncActionBarScroll(force = true)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The search action is removed while the search bar is already open.
        inflater.inflate(R.menu.bar_search, menu)
        if (mainActivity?.searchBarHelper != null) {
            menu.removeItem(R.id.itemSearch)
        }
    }

    override fun onLicenseResolved(resolvedLicense: ResolvedLicense) {
        // The license result can change whether an ad banner exists, so the top margin is
        // recomputed.
        updatePullToRefreshMargin()
    }

    protected fun setScrollBarParams(color: ColorFilter?, isColorChanged: Boolean = false, scrollDrawable: Drawable? = null) {
        // Nothing to do unless coloring is on or a new thumb drawable is given.
        if (!fastScrollColored && scrollDrawable == null) return

        // A plain color change with a cached thumb only re-tints it, e.g. a new filter with
        // isColorChanged false.
        if (!isColorChanged && scrollThumbDrawable != null && fastScrollColored) {
            scrollThumbDrawable!!.colorFilter = color
            return
        }

        // the thumb is reached by reflection, its field names differ between platform versions
        val scroller: Any = try {
            val fastScrollerField = try {
                AbsListView::class.java.getDeclaredField("mFastScroller")
            } catch (ignored: NoSuchFieldException) {
                AbsListView::class.java.getDeclaredField("mFastScroll")
            }

            fastScrollerField.isAccessible = true
            fastScrollerField.get(listView)
        } catch (e: Exception) {
            fastScrollColored = false
            return
        }

        try {
            // The thumb is read as an ImageView field mThumbImage, or failing that as a Drawable
            // field mThumbDrawable. Either way a given drawable replaces it, and failing both logs
            // the first error.
            val thumbImageField = scroller.javaClass.getDeclaredField("mThumbImage")
            thumbImageField.isAccessible = true
            val thumbImage = thumbImageField.get(scroller) as ImageView

            if (scrollDrawable != null) {
                thumbImage.setImageDrawable(scrollDrawable)
            }

            scrollThumbDrawable = thumbImage.drawable
        } catch (e: Exception) {
            try {
                val thumbDrawable = scroller.javaClass.getDeclaredField("mThumbDrawable")
                thumbDrawable.isAccessible = true
                val drawable = thumbDrawable.get(scroller) as Drawable

                if (scrollDrawable != null) {
                    thumbDrawable.set(scroller, scrollDrawable)
                }

                scrollThumbDrawable = drawable
            } catch (ignored: Exception) {
                AppLogger.logException(e)
            }

        }

        // Tinting applies only when the theme enables colored fast scroll; an inset drawable alone
        // is installed untinted.
        if (fastScrollColored) {
            scrollThumbDrawable?.colorFilter = color
        }
    }

    protected fun setActionBarTitle(title: String, iconType: Int) {
        // The title is blank while the search bar is open, unless a search result screen is
        // active; the last flag is true on phones.
        absMainActivity?.setActionBarTitle(if (mainActivity?.searchBarHelper != null && !SearchResultFragment.isActive()) ""
        else title, iconType, !isTabletLayout())
    }

    fun transferScrollPositionData(bundle: Bundle, saveScrollPosition: Boolean = true): Bundle {
        // Either pushes the current position onto the state or marks the bundle so the receiver
        // pops the existing top; both stacks are then copied in.
        if (saveScrollPosition) {
            saveCurrentScrollPosition(state)
        } else {
            bundle.putBoolean("scrollPositionRestored", true)
        }

        bundle.putIntegerArrayList("scrollPositionList", state.scrollPositionList)
        bundle.putIntegerArrayList("scrollPaddingTopList", state.scrollPaddingTopList)

        return bundle
    }

    fun setActionBarScrollListener(actionBarScrollListener: ActionBarScrollListener) {
        // Resetting the last state makes the next applyActionBarScroll run in full for the new
        // listener.
        this.actionBarScrollListener = actionBarScrollListener
        lastActionBarState = null
    }

    fun syncActionBarScroll(force: Boolean = false, ignoreOffset: Boolean = false, onlyIfChanged: Boolean = true) {
        if (mainActivity != null) {
            val mainActivity = mainActivity!!
            // delta is the offset change since the last apply, counting from 0 at first, and the
            // visible height is bar size minus offset; e.g. size 168 and offset 56 from none give
            // delta 56 and clipTop 112.
            val delta = mainActivity.actionBarOffset - (lastActionBarOffset ?: 0)
            applyActionBarScroll(mainActivity.actionBarOffset, mainActivity.actionBarSize - mainActivity.actionBarOffset,
                    delta, true, onlyIfChanged, force, ignoreOffset)
        }
    }

    fun applyActionBarScroll(actionBarOffset: Int,
                             clipTop: Int,
                             delta: Int,
                             checkDelta: Boolean,
                             onlyIfChanged: Boolean,
                             force: Boolean,
                             ignoreOffset: Boolean) {
        val listView = listView
        if (listView != null && scrollTracking) {
            val clipToList: Boolean? = mainActivity?.shouldClipToList(listView, adapter)
            // Runs when the offset changed (unless ignoreOffset is set), when the clip decision
            // changed, or when forced. A non-clipped list has its top clipTop pixels cut off; a
            // clipped one has its clip bounds removed.
            if (lastActionBarOffset != actionBarOffset && !ignoreOffset || lastActionBarState != clipToList || force) {
                lastActionBarOffset = actionBarOffset
                val rect = if (clipToList == true) null else Rect(0, clipTop, listView.width, listView.height)
                when (listView) {
                    is DragSortListView -> listView.clipBounds = rect
                    is CustomGridView -> listView.clipBounds = rect
                    else -> ViewCompat.setClipBounds(listView, rect)
                }

                // Scrolling or padding is adjusted when onlyIfChanged is off, or for a growing
                // offset or clipped list when checkDelta is set, or when the clip decision
                // flipped.
                if (!onlyIfChanged || checkDelta && (delta > 0 || clipToList == true) || clipToList != lastActionBarState) {
                    if (clipToList == true) {
                        // A clipped list scrolls so its top sits clipTop pixels down, less one
                        // divider; otherwise spacer rows show and the top padding becomes delta.
                        val dividerHeight = (listView as? ListView)?.dividerHeight ?: 0
                        adapter?.scrollListTo(clipTop - dividerHeight)
                    } else {
                        adapter?.showSpacers()
                        ViewUtils.setPaddingTop(listView, delta)
                    }
                }
                // The decision is stored after the comparison above, then subclasses may adjust
                // their margins.
                lastActionBarState = clipToList
                refreshActionBarMargin(actionBarOffset, clipTop, delta)
            }
        }
    }

    override val layoutId: Int
        get() = R.layout.list_with_controlls

    open fun isTouchDisabled(): Boolean {
        return false
    }

    /**
     * Создать источник загрузки данных
     */
    protected abstract fun createSource(): Observable<DATA>

    /**
     * handleBackPress switches to this fragment on phones; null leaves back unhandled.
     */
    protected open fun getPlaceholderFragment(): Fragment? {
        return null
    }

    open fun onNeedToRefreshPosition(position: Int, pluginId: String, needSetIndex: Boolean) {
    }

    override fun onStatusChanged(isConnected: Boolean?, isFullyConnected: Boolean?) {}

    /**
     * Связать загруженные данные с [adapter]
     */
    protected abstract fun bindData(data: DATA)

    /** The item menu of the list; lists without one keep null. */
    open fun createActionController(data: DATA): AbsContextMenuController? = null

    open fun refreshActionBarMargin(actionBarOffset: Int,
                                    displayHeight: Int,
                                    dy: Int) {
    }

    /**
     * Called for each search text change when no search screen is shown; null means this list has
     * no search.
     */
    abstract fun getSearchFragment(): SearchResultFragment?

    override fun onPositionChanged(position: Int, duration: Int) {
    }

    /**
     * Returning true makes wrappedObservable skip the host's wrapping by default.
     */
    open fun ignoreHostWrapping(): Boolean {
        return false
    }

    override fun onQueueEnded() {
    }

    override fun onCancelled() {
    }

    /**
     * Delivered on the main thread, and only while the fragment is registered, which requires
     * isActionBarScrollEnabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageReceived(event: MessageBundleBuilder) {
    }

    open fun handleMenuKey(): Boolean {
        return false
    }

    /**
     * When false, data is never cached in the ViewModel and each new view loads again.
     */
    protected open fun hasViewModelData() = true

    /**
     * Receives requests to show or move the action bar, such as the short-tap handler in initView.
     */
    abstract class ActionBarScrollListener(val id: Int) {

        abstract fun onActionBarScroll(isVisible: Boolean, actionBarOffset: Int?, justUpdate: Boolean)
    }

    companion object {

        fun createAnimation(type: Int, context: Context): Animation {
            val animationRes: Int
            // Types 1 to 6 pick a list entry animation; any other type throws
            // IllegalArgumentException.
            when (type) {
                1 -> animationRes = R.anim.list_scale_in
                2 -> animationRes = R.anim.list_fade_in
                3 -> animationRes = R.anim.list_translate_from_bottom
                4 -> animationRes = R.anim.list_translate_from_left
                5 -> animationRes = R.anim.list_translate_from_right
                6 -> animationRes = R.anim.list_hard_scale
                else -> throw IllegalArgumentException("Unknown type of adapter")
            }
            return AnimationUtils.loadAnimation(context, animationRes)
        }

        fun startAnimation(viewFor: View) {
            // Only posts a focus request for the view.
            viewFor.post { viewFor.requestFocus() }
        }

        /** A chosen item menu entry closes the keyboard a list search left open. */
        fun handleContextMenuClick(view: View) {
            hideKeyboard(view)
        }

        fun hideKeyboard(viewFocused: View) {
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown forced on screen; the view's window
            // token identifies the window.
            val imm = viewFocused.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(viewFocused.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
