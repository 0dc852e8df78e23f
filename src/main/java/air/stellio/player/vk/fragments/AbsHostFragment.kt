/*
 * Hosts a ViewPager of tabbed list fragments under a custom tab strip, and keeps tab highlight,
 * gradient indicators, the activity's action bar scroll and the sliding menu's touch mode in step
 * with the page being shown. Subclasses supply the tab count, keys and fragments. TabAdapter
 * builds each tab from a clone of the host's VkState. Later lookups find a tab's fragment by the
 * tag FragmentPagerAdapter gave it. TrackListenerDelegate routes the activity's refresh callbacks
 * to the current tab, and TaskScheduler runs the tabs' loading observables one at a time. The
 * lifecycle order matters: onAttach reads the bar height, initView builds the pager,
 * onActivityCreated registers with the main activity, and onDestroyView undoes that.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.w.RefreshListener
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.resetColorFilter
import air.stellio.player.Views.setBackgroundColorFilter
import air.stellio.player.vk.plugin.VkPluginItems
import air.stellio.player.vk.plugin.VkState

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.astuetz.PagerSlidingTabStrip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu

import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

import java.util.Collections
import java.util.LinkedHashMap

abstract class AbsHostFragment : BaseFragment(), AbsMainActivity.ColorFilterListener, ViewPager.OnPageChangeListener {
    /**
     * The single RefreshListener handed to the activity in onPageSelected. Each callback goes to
     * the list fragment of the current page, and nothing is delivered while the host is not added.
     */
    inner class TrackListenerDelegate : RefreshListener {
        val activeListener: RefreshListener?
            get() = if (isAdded) getListFragmentInternal(viewPager.currentItem) else null

        override fun onPositionChanged(position: Int, plTitle: Int) {
            activeListener?.onPositionChanged(position, plTitle)
        }

        override fun onComplete() {
            activeListener?.onComplete()
        }

        override fun onQueueEnded() {
            activeListener?.onQueueEnded()
        }

        override fun onCancelled() {
            activeListener?.onCancelled()
        }

        override fun canRetry(): Boolean {
            // With no tab fragment the listener is null and the comparison yields false, so retry
            // is reported as unavailable.
            return activeListener?.canRetry() == true
        }

        override fun onNeedToRefresh(isRestrictionActive: Boolean, isScrollAvailable: Boolean, shuffleScrollIndex: Int?, heights: ArrayList<Int>?) {
            // Unlike the other callbacks, a refresh request goes to every tab that currently has a
            // fragment, not only the visible one.
            for (i in 0 until getTabCount()) {
                getListFragmentInternal(i)?.onNeedToRefresh(isRestrictionActive, isScrollAvailable, shuffleScrollIndex)
            }
        }

        override fun onProgress(plMaximum: Int) {
            activeListener?.onProgress(plMaximum)
        }

        override fun onStatusChanged(play: Boolean?, visible: Boolean?) {
            activeListener?.onStatusChanged(play, visible)
        }

        override fun onLicenseResolved(licenseState: ResolvedLicense) {
            activeListener?.onLicenseResolved(licenseState)
        }

        override fun onResult(plMetaMaximum: Int, what: String?, isLast: Boolean) {
            activeListener?.onResult(plMetaMaximum, what, isLast)
        }
    }

    /**
     * A queued load for one tab. The wrapped observable is flatMapped off subject, so it does not
     * start until setOnFinally emits true and completes the subject. The id is taskName_index and
     * keys the pending map, so enqueuing the same name and index again replaces the pending entry
     * and keeps its place in the queue.
     */
    data class Task(
            private val subject: AsyncSubject<Boolean>,
            val index: Int,
            val isRestrictionActive: Boolean,
            val id: String
    ) {
        /**
         * Set only when the scheduler starts the task, and invoked from the wrapped observable's
         * doFinally to release the scheduler.
         */
        private var onFinally: (() -> Unit)? = null

        /**
         * Does nothing if the task was never started, so a stream ending while still queued does
         * not touch currentTask.
         */
        fun runOnFinally() {
            onFinally?.invoke()
        }

        /**
         * The callback is stored before the subject is released, because the source may finish
         * synchronously inside onComplete and reach runOnFinally at once.
         */
        fun setOnFinally(doOnFinally: () -> Unit) {
            onFinally = doOnFinally
            subject.apply {
                onNext(true)
                onComplete()
            }
        }
    }

    /**
     * Runs at most one task at a time; the host creates it lazily on first use.
     */
    inner class TaskScheduler {
        /**
         * A synchronized LinkedHashMap keeps insertion order, so the fallback choice in
         * pickNextTask is the oldest eligible task.
         */
        private val pendingTasks: MutableMap<String, Task> = Collections.synchronizedMap(LinkedHashMap())
        private var currentTask: Task? = null

        /**
         * Prefers the first pending task for the visible page, otherwise the first task without
         * restriction. Restricted tasks for other pages wait until their page is selected.
         * Example: pending A (index 2, restricted) and B (index 1, not restricted), current page 0
         * → B; current page 2 → A.
         */
        private fun pickNextTask(): Task? = synchronized(pendingTasks) {
            pendingTasks
                    .values
                    .firstOrNull { viewPager.currentItem == it.index }
                    ?: pendingTasks.values
                            .filterNot { it.isRestrictionActive }
                            .getOrNull(0)
        }

        /**
         * Returns a cold observable. Subscribing asks the scheduler to start work, and the source
         * is subscribed only once this task is picked.
         */
        fun <T> enqueueTask(
                index: Int,
                observable: Observable<T>,
                isRestrictionActive: Boolean,
                taskName: String
        ): Observable<T> {
            val subject = AsyncSubject.create<Boolean>()

            val task = Task(subject, index, isRestrictionActive, "${taskName}_$index")
            AppLogger.logDebug("#TaskScheduler add task($task), index = $index")
            pendingTasks[task.id] = task

            // AsyncSubject delivers its final value to subscribers that arrive after completion,
            // so a task started during this subscription still emits.
            return subject
                    .flatMap { observable }
                    .doOnSubscribe { runNextTask() }
                    .doFinally { task.runOnFinally() }
        }

        /**
         * A cheap check without the lock; the currentTask test is repeated inside the synchronized
         * block.
         */
        fun runNextTask() {
            if (currentTask != null || pendingTasks.isEmpty()) {
                return
            }

            synchronized(this) {
                if (currentTask != null) {
                    return
                }

                // When no task is eligible this returns from runNextTask and currentTask stays
                // null.
                currentTask = pickNextTask() ?: return
                currentTask?.let { pendingTasks.remove(it.id) }
                AppLogger.logDebug("#TaskScheduler start task($currentTask), queue.size = ${pendingTasks.size}")

                // Releases the task's gate. When its stream terminates or is disposed, the
                // callback clears currentTask and starts the next task, so the queue drains as a
                // chain.
                currentTask!!.setOnFinally {
                    AppLogger.logDebug("#TaskScheduler doOnFinally task($currentTask), queue.size = ${pendingTasks.size}")
                    currentTask = null
                    runNextTask()
                }
            }
        }
    }

    private lateinit var viewPager: ViewPager
    private lateinit var tabs: PagerSlidingTabStrip
    /**
     * Both arrays are sized to getTabCount in initView and filled per position by addTab; null
     * entries are skipped everywhere.
     */
    private lateinit var tabViews: Array<View?>
    private lateinit var viewGradients: Array<View?>
    private var actionBarShadow: View? = null
    private var actionBarScrollListener: MainActivity.ActionBarScrollListener? = null
    private var isTabIndicatorColored: Boolean = false
    private var isTabBackgroundColored: Boolean = false

    protected var vkState: VkState? = null
        private set
    var currentPosition: Int = 0
        private set
    private var tabLayoutRes: Int = 0
    var actionBarHeight: Int = 0
        private set
    private var tabTextColors: ColorStateList? = null
    /**
     * Supplied by the activity through setMainScrollChangeSender. Tab scroll listeners call it, so
     * it must be set before any tab reports a scroll.
     */
    private lateinit var mainScrollChangeSender: (scrollValue: Int, isShown: Boolean, shuffleScrollIndex: Int?, isUserTouch: Boolean) -> Unit

    private lateinit var adapter: TabAdapter
    /**
     * Theme flag: when true, a tab is highlighted during a swipe once it is past halfway, not only
     * after selection.
     */
    private var isTabActivatedBeforeSelected: Boolean = false
    lateinit var trackListenerDelegate: TrackListenerDelegate

    /**
     * Positions already synced with the action bar during the current swipe; cleared when the
     * pager goes idle.
     */
    private val tabActivatedMap: MutableMap<Int, Boolean> = mutableMapOf()
    private val taskSchedulerLazy: Lazy<TaskScheduler> = lazy { TaskScheduler() }
    /**
     * -1 means no tab activated yet. The field lives on the fragment instance, so a recreated view
     * reopens the last activated tab.
     */
    private var lastActivatedTab: Int = -1

    private val taskScheduler: TaskScheduler
        get() = taskSchedulerLazy.value

    override val layoutId: Int
        get() = R.layout.vk_host

    /**
     * Общее количество табов
     */
    abstract fun getTabCount(): Int

    /**
     * Ключ вкладки определяет, какие данные будет получать таб
     */
    abstract fun getTabKey(position: Int, oid: Int): Int?

    /**
     * Выбраный таб по умолчанию
     */
    abstract fun getDefaultTab(key: Int): Int

    /**
     * Вернет фрагмент таба
     */
    abstract fun getListFragment(position: Int): AbsListFragment<*, *, *>?

    private fun updateTabColors() {
        // Then either the whole strip background is tinted (a plain color drawable is first turned
        // into a gradient) or, otherwise, only each tab's gradient indicator.
        applyTabStyles()

        if (isTabBackgroundColored) {
            val gradient = ResourcesHelper.colorDrawableToGradient(tabs.background)
            if (gradient != null) {
                tabs.setBackgroundDrawable(gradient)
            }
            tabs.background.setColorFilter(AbsMainActivity.colorFilter)
        } else {
            val colorFilter = AbsMainActivity.colorFilter
            viewGradients.filterNotNull().forEach {
                it.setBackgroundColorFilter(colorFilter)
                it.invalidate()
            }
        }
    }

    private fun applyTabStyles() {
        // Without saved text colors (theme flag off), tabs keep their own styling.
        tabTextColors ?: return

        for (i in 0 until getTabCount()) {
            // The selected page gets the current accent on its text and icon; the others get the
            // saved ColorStateList and an untinted icon.
            val tabView = tabViews[i] ?: continue

            val textView = tabView.findViewById<TextView>(R.id.textTab)
            val imageView = tabView.findViewById<ImageView>(R.id.imageIcon)
            if (i == viewPager.currentItem) {
                textView.setTextColor(AbsMainActivity.currentColor)
                imageView.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                textView.setTextColor(tabTextColors)
                imageView.resetColorFilter()
            }
        }
    }

    /**
     * Uses the tag FragmentPagerAdapter assigns, "android:switcher:<pager id>:<position>". A
     * failed lookup or cast is logged and yields null.
     */
    private fun getListFragmentInternal(position: Int): AbsListFragment<*, *, *>? = try {
        childFragmentManager.findFragmentByTag(
                "android:switcher:" + R.id.pagerTabs + ":" + position) as AbsListFragment<*, *, *>?
    } catch (e: Exception) {
        Errors.logError(e)
        null
    }

    // Градиент виден только у таба на позиции position
    private fun setScrollPositionAll(position: Int) {
        for (i in 0 until getTabCount()) {
            // Example: three tabs, position 1 → gradient alphas 0, 1, 0.
            setTabGradientAlpha(i, if (i == position) 1f else 0f)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // If the activity is gone or finishing, nothing is handed back to it.
        val activity = mainActivity ?: return
        if (activity.isDestroyedOrFinishing) {
            return
        }

        activity.removeColorFilterListener(this)
        actionBarScrollListener?.let { activity.removeActionBarScrollListener(it) }
        activity.setOnResumeCallback(null)
        // Shows the action bar shadow hidden in onActivityCreated again and returns it to the
        // activity.
        actionBarShadow?.visibility = View.VISIBLE
        activity.actionBarShadow = actionBarShadow
        activity.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
        activity.refreshBannerMarginToContent(0)
        activity.setOnPauseCallback(null)
    }

    fun isTabCurrent(fragment: Fragment): Boolean = fragment == getListFragmentInternal(viewPager.currentItem)

    fun sendTabAnalytics(fragment: Fragment?) {
        // Reads the state that createTabArgs stored under "extra.state".
        val state = fragment?.arguments?.getParcelable<AbsState<*>>("extra.state") ?: kotlin.run {
            AppLogger.logDebug("analytics: tab was not send. Tab selected. State is null")
            return
        }
        App.analyticManager.sendEvent("tab_selected", false) {
            putString("name", VkPluginItems.getName(state.itemId))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = mainActivity!!

        with(activity) {
            addColorFilterListener(this@AbsHostFragment)
            // The resume callback reports whether the first page is the one shown.
            setOnResumeCallback { viewPager.currentItem == 0 }
        }

        activity.let {
            // Theme attributes decide between tinting the indicator, the whole strip background or
            // the per-tab gradients.
            isTabIndicatorColored = ResourcesHelper.getBooleanFromAttr(R.attr.tab_indicator_colored, it)
            isTabBackgroundColored = ResourcesHelper.getBooleanFromAttr(R.attr.tab_background_colored, it)

            if (isTabIndicatorColored) {
                tabs.setIndicatorColor(AbsMainActivity.currentColor)
            }
        }

        updateTabColors()
        // Forced, because initView already stored this position in lastActivatedTab and the call
        // would otherwise return early.
        setTabActivated(viewPager.currentItem, true)

        setScrollPositionAll(viewPager.currentItem)

        // The host keeps the activity's shadow view hidden while the tabs are shown; onDestroyView
        // hands it back.
        actionBarShadow = activity.actionBarShadow
        activity.actionBarShadow = null
        actionBarShadow?.visibility = View.INVISIBLE

        actionBarScrollListener = object : MainActivity.ActionBarScrollListener {
            override fun sendActionBarScroll(
                    id: Int,
                    actionBarOffset: Int,
                    actionBarHeight: Int,
                    offset: Int,
                    isAnimation: Boolean
            ) {
                AppLogger.logError("#ActionBarScroll activity -> tabs: id = $id, actionBarOffset = $actionBarOffset" +
                        ", actionBarHeight = $actionBarHeight, offset = $offset, isAnimation = $isAnimation")
                // Pushes the strip down by the bar height, then passes the offsets to the current
                // tab's scroll callback with isShown true and isTabAction and isNeedDelay false.
                ViewUtils.setMargins(tabs, top = actionBarHeight)
                adapter.getScrollCallback(viewPager.currentItem)?.invoke(actionBarOffset, actionBarHeight, offset, isAnimation, true, false, false)
            }

            override fun setMainScrollChangeSender(obtainScroll: (scrollValue: Int, isShown: Boolean, shuffleScrollIndex: Int?, isUserTouch: Boolean) -> Unit) {
                mainScrollChangeSender = obtainScroll
            }
        }
        mainActivity?.addActionBarScrollListener(actionBarScrollListener!!)

        mainActivity?.refreshBannerMarginToContent()
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        viewPager = view.findViewById(R.id.pagerTabs)
        // An offscreen limit equal to the tab count keeps every tab fragment alive, so lookups and
        // broadcasts reach off-screen tabs.
        viewPager.offscreenPageLimit = getTabCount()
        tabs = view.findViewById(R.id.tabs)

        // Arguments must exist; later code dereferences vkState with !!.
        vkState = arguments!!.getParcelable("extra.state")

        AppLogger.logDebug("absHostFragment state = $vkState")

        tabViews = arrayOfNulls(getTabCount())
        viewGradients = arrayOfNulls(getTabCount())


        // Определяем шаблон для табов
        tabLayoutRes = ResourcesHelper.resolveAttrResourceId(R.attr.tab_item_layout, activity!!)

        isTabActivatedBeforeSelected = ResourcesHelper.getBooleanFromAttr(R.attr.tab_is_activated_before_selected, context!!)

        // A recreated view reuses lastActivatedTab instead of the subclass default.
        var defaultTab = getDefaultTab(vkState!!.itemId)

        if (lastActivatedTab != -1) {
            defaultTab = lastActivatedTab
        } else {
            lastActivatedTab = defaultTab
        }

        val activity = mainActivity!!
        if (ResourcesHelper.getBooleanFromAttr(R.attr.tab_content_selected_colored, activity)) {
            // The first tab's text colors become the unselected palette used in applyTabStyles.
            tabTextColors = tabViews[0]!!
                    .findViewById<TextView>(R.id.textTab)!!
                    .textColors
        }

        // The sliding menu accepts full-screen touch only while the first tab is shown; on other
        // tabs its touch mode is none.
        if (activity.slidingMenu.isSlidingEnabled) {
            if (defaultTab == 0) {
                activity.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
            } else {
                activity.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE
            }
        }

        val fm = childFragmentManager

        adapter = TabAdapter(fm)
        viewPager.adapter = adapter

        trackListenerDelegate = TrackListenerDelegate()

        // Set before tabs.setViewPager, so the strip starts on the default tab.
        viewPager.setCurrentItem(defaultTab, false)

        tabs.setViewPager(viewPager)
        tabs.setOnPageChangeListener(this)

        activity.refreshBannerMarginToContent(actionBarHeight)

        // On pause, resets the banner margin and refreshes each existing tab's subtitle; the
        // callback returns true.
        activity.setOnPauseCallback {
            mainActivity?.refreshBannerMarginToContent(actionBarHeight)
            (0 until getTabCount()).map { i -> getListFragmentInternal(i) }.forEach { it?.updateSubtitle() }

            return@setOnPauseCallback true
        }
    }

    /**
     * initialPosition stays 0, since the adapter is built with the fragment manager only.
     */
    private inner class TabAdapter(fm: FragmentManager, private val initialPosition: Int = 0) : FragmentPagerAdapter(fm), PagerSlidingTabStrip.CustomTabProvider {
        /**
         * Per-position scroll appliers filled in instantiateItem and read by the activity's scroll
         * listener.
         */
        private val scrollCallbacks: Array<((scrollValue: Int, scrollAmount: Int, shuffleScrollIndex: Int, isUserTouch: Boolean, isShown: Boolean, isTabAction: Boolean, isNeedDelay: Boolean) -> Unit)?> = arrayOfNulls(getTabCount())

        /**
         * Builds the subclass fragment with its arguments and sends analytics if this is the
         * current position. A null fragment or null tab key clears the callback slot and throws.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = getListFragment(position)
            if (fragment != null) {
                val tabKey = getTabKey(position, vkState!!.itemId)
                if (tabKey != null) {
                    fragment.arguments = createTabArgs(tabKey, position)
                    if (currentPosition == position) {
                        AppLogger.logDebug("analytics: tab analytics was sent $tabKey")
                        App.analyticManager.sendEvent("tab_selected", false) {
                            putString("name", VkPluginItems.getName(tabKey))
                        }
                    }
                    return fragment
                }
            }
            scrollCallbacks[position] = null
            throw NullPointerException()
        }

        /**
         * The state is cloned so tabs do not share the host's object. Its title survives only for
         * initialPosition when the host came from search, which also forwards extra.from_search.
         * Example: from_search true → position 0 keeps the title and position 1 gets null.
         */
        fun createTabArgs(key: Int, pos: Int): Bundle {
            val args1 = Bundle()
            val state = vkState!!.clone()
            state.itemId = key

            state.clearItemData()

            val fragment = this@AbsHostFragment
            if (pos != initialPosition) {
                state.title = null
            } else {
                val isShowSearch = fragment.arguments!!
                        .getBoolean("extra.from_search")
                if (isShowSearch) {
                    args1.putBoolean("extra.from_search", true)
                } else {
                    state.title = null
                }
            }
            args1.putParcelable("extra.state", state)
            args1.putInt("position", pos)

            return args1
        }

        override fun getItemPosition(`object`: Any): Int {
            // Pages are never reported as moved or removed, so notifyDataSetChanged leaves
            // existing fragments in place.
            return PagerAdapter.POSITION_UNCHANGED
        }

        /**
         * Also runs for fragments restored by the fragment manager, so the listener is rewired
         * each time; the scroll callback is stored only when its slot is empty.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            if (fragment is AbsListFragment<*, *, *>) {
                fragment.setActionBarScrollListener(object : AbsListFragment.ActionBarScrollListener(position) {
                    override fun onActionBarScroll(opened: Boolean, actionBarHeight: Int?, isUserTouch: Boolean) {
                        AppLogger.logError("#ActionBarScroll tab -> activity: isDown = $opened, offset = $actionBarHeight" +
                                ", isUserTouch = $isUserTouch")
                        mainScrollChangeSender(id, opened, actionBarHeight, isUserTouch)
                    }
                })

                if (scrollCallbacks[position] == null) {
                    scrollCallbacks[position] = fragment::applyActionBarScroll
                }

                fragment.subscribeTouchScrollListener()
            } else {
                scrollCallbacks[position] = null
            }
            return fragment
        }

        fun getScrollCallback(pos: Int): ((scrollValue: Int, scrollAmount: Int, shuffleScrollIndex: Int, isUserTouch: Boolean, isShown: Boolean, isTabAction: Boolean, isNeedDelay: Boolean) -> Unit)? {
            return scrollCallbacks[pos]
        }

        override fun getCount(): Int = getTabCount()

        override fun getCustomTabView(position: Int): View {
            return tabViews[position]!!
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The action bar height is read early so initView and the pause callback can use it.
        readActionBarHeight(activity ?: throw NullPointerException())
    }

    /**
     * Reads layout_height from tab_host_style, defaulting to 0; the typed array is recycled in
     * finally even if reading fails.
     */
    private fun readActionBarHeight(activity: Activity) {
        val array = ResourcesHelper.obtainStyledAttributes(
                activity, R.attr.tab_host_style, intArrayOf(android.R.attr.layout_height))
        try {
            actionBarHeight = array.getDimensionPixelSize(0, 0)
        } finally {
            array.recycle()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Taken after initView has moved the pager to the default tab.
        currentPosition = viewPager.currentItem
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        getListFragmentInternal(viewPager.currentItem)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Example: position 1, offset 0.3 → tab 1 gradient 0.7 and tab 2 0.3, with tab 1 active.
        // At offset 0.6, tab 2 becomes active.
        val gradientAlpha = 1 - positionOffset
        // An offset of exactly 0 means the pager rests on position, with no neighbour in view.
        val swipePosition = if (positionOffset != 0f) position + 1 else null

        if (swipePosition != null && swipePosition < getTabCount()) {
            syncActionBarScroll(swipePosition)
            setTabGradientAlpha(swipePosition, positionOffset)
        }

        if (isTabActivatedBeforeSelected) {
            val activeTabPosition = when {
                positionOffset < 0.5f -> position
                swipePosition == null -> position
                else -> swipePosition
            }
            setTabActivated(activeTabPosition)
        }

        syncActionBarScroll(position)
        setTabGradientAlpha(position, gradientAlpha)
    }

    private fun setTabActivated(selectedTabPosition: Int, forceUpdateTab: Boolean = false) {
        // Skips work when the same tab is already active, unless forced.
        if (selectedTabPosition == lastActivatedTab && !forceUpdateTab) {
            return
        }

        lastActivatedTab = selectedTabPosition
        for (i in 0 until getTabCount()) {
            tabViews[i]?.isActivated = i == selectedTabPosition
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            syncActionBarScroll(viewPager.currentItem)
            // Clearing lets the next swipe resync the tabs it reveals.
            tabActivatedMap.clear()
        }
    }

    /**
     * Делаем так, чтобы состояние вновь открытых табов (или старых для которых не была проинициализирована видимость action bar)
     * совпадало с состоянием action bar в момент, когда они только создаются.
     */
    private fun syncActionBarScroll(position: Int, forceUpdateTabs: Boolean = false) {
        // Each position is synced at most once per swipe; positions without a fragment are still
        // marked.
        if (!forceUpdateTabs && tabActivatedMap[position] == true) {
            return
        }

        tabActivatedMap[position] = true
        val fragment = getListFragmentInternal(position) ?: return
        fragment.updateMainActivity(notify = false)
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        // A null activity compares as not false and is treated like a destroyed one.
        if (mainActivity?.isDestroyedOrFinishing != false) {
            return
        }
        // Only the visible tab receives the new filter.
        getListFragmentInternal(viewPager.currentItem)?.onColorFilterChanged(filter)

        if (isTabIndicatorColored) {
            tabs.setIndicatorColor(AbsMainActivity.currentColor)
        }

        updateTabColors()
    }

    override fun onPageSelected(position: Int) {
        syncActionBarScroll(position)
        // A page change can make a restricted task for this page eligible.
        taskScheduler.runNextTask()

        val activity = mainActivity!!
        val slidingMenu = activity.slidingMenu

        if (position == 0) {
            slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
        } else {
            slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE
        }

        // Only a tab whose own activity is still alive is attached and gets the refresh and back
        // listeners.
        getListFragmentInternal(position)?.takeIf { it.mainActivity?.isDestroyedOrFinishing == false }?.run {
            attachToActivity()

            activity.setRefreshListener(trackListenerDelegate)
            activity.setBackKeyListener(this)

            // switchRefreshing receives the previous and new tab identifiers, each the class name
            // followed by the position.
            if (currentPosition != -1) {
                activity.switchRefreshing(
                        "${getListFragmentInternal(currentPosition)!!.javaClass.name}$currentPosition",
                        "${javaClass.name}$position"
                )
            }

            sendTabAnalytics(this)
        }

        // Updated after switchRefreshing so that call still sees the previous position.
        currentPosition = position

        // Highlight, gradients and text styles are applied 100 ms after selection.
        viewPager.postDelayed({
            setTabActivated(position)
            setScrollPositionAll(position)
            for (i in 0 until getTabCount()) {
                applyTabStyles()
            }
        }, 100)
    }

    private fun setTabGradientAlpha(position: Int, positionOffset: Float) {
        // A NaN offset is ignored; otherwise the value scales and fades the gradient, from 0
        // hidden to 1 full.
        viewGradients[position]?.takeIf { !positionOffset.isNaN() }?.run {
            scaleY = positionOffset
            alpha = positionOffset
            scaleX = positionOffset
        }
    }

    /**
     * Inflates one tab from the theme's layout and gives it equal width by weight 1. Its gradient
     * starts fully shown only for currentTab. It writes into the arrays allocated in initView.
     */
    protected fun addTab(resId: Int, title: String, position: Int, currentTab: Int, background: Int) {
        val tabView = LayoutInflater.from(activity).inflate(tabLayoutRes, null)
        val icon = tabView.findViewById<ImageView>(R.id.imageIcon)

        icon.setImageResource(ResourcesHelper.resolveAttrResourceId(resId, activity ?: throw NullPointerException()))

        val textTab = tabView.findViewById<TextView>(R.id.textTab)
        textTab.text = title

        val tabLayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        tabLayoutParams.weight = 1f
        tabView.layoutParams = tabLayoutParams

        val viewGradient = tabView.findViewById<View>(R.id.viewGradient)
        tabViews[position] = tabView

        if (viewGradient != null) {
            viewGradients[position] = viewGradient

            if (currentTab == position) {
                viewGradient.alpha = 1f
                viewGradient.scaleY = 1f
            } else {
                viewGradient.alpha = 0f
                viewGradient.scaleY = 0f
            }
        }

        val drawable = ResourcesHelper.getDrawableFromAttr(background, activity ?: throw NullPointerException())
        tabView.setBackgroundDrawable(drawable)
    }

    /**
     * Compares identity with each tab's fragment and falls back to 0 when none matches.
     */
    fun indexOfFragment(current: Fragment): Int {
        (0 until getTabCount()).forEach {
            if (current === getListFragmentInternal(it)) {
                return it
            }
        }
        return 0
    }

    /**
     * Queues a tab's loading observable on the shared scheduler under the tab's position, so loads
     * run one at a time with the visible tab first.
     */
    fun <T> wrapObservable(observable: Observable<T>, fragment: AbsListFragment<*, *, *>, isRestrictionActive: Boolean, taskName: String): Observable<T> =
            taskScheduler.enqueueTask(indexOfFragment(fragment), observable, isRestrictionActive, taskName)

    companion object
}
