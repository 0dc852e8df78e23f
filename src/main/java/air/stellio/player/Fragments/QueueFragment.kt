/*
 * Shows the playback queue in a drag-sort list inside the queue panel. initView builds the header,
 * the list handlers and the drag controller. onStart and the Observer update call refreshQueue,
 * which proceeds only while the panel is expanded or anchored. loadQueue then creates or rebinds a
 * QueueAdapter over PlayingService.audios, optionally scrolls to the playing track and refreshes
 * the save-as-playlist label. A scroll listener reports whether the list sits at its top, handing
 * scrolling between the list and the panel.
 */
package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.Adapters.QueueAdapter
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.menu.LocalSection
import air.stellio.player.vk.plugin.VkPlugin
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.TouchDelegate
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import java.util.Observable
import java.util.Observer

class QueueFragment : BaseFragment(), AbsMainActivity.ColorFilterListener, Observer {
    /**
     * Assigned in initView; reading it earlier throws because it is lateinit.
     */
    lateinit var listView: DragSortListView
        private set
    private lateinit var textSaveAsPlaylist: TextView
    /**
     * Set in initView from setupDrag; while it is still null, onColorFilterChanged does nothing.
     */
    private var dragController: DragSortController? = null

    override val layoutId: Int get() = R.layout.fragment_queue

    var adapter: QueueAdapter? = null
        private set

    /**
     * Last value applied by updatePanelExpanded; null means nothing has been applied yet, so the
     * first call always reaches the panel.
     */
    private var cachedPanelState: Boolean? = null

    /**
     * False when there is no activity; an anchored panel counts as expanded.
     */
    private val isPanelExpanded: Boolean
        get() {
            val activity = mainActivity ?: return false
            return activity.queuePanel().isExpanded() || activity.queuePanel().isAnchored()
        }

    /**
     * Touches the panel only when the value changes. True clears the panel's scrollable view;
     * false registers listView with the root view as anchor and an offset of 0.
     */
    private fun updatePanelExpanded(expanded: Boolean) {
        if (cachedPanelState == null || cachedPanelState != expanded) {
            cachedPanelState = expanded
            if (expanded) {
                mainActivity?.queuePanel()?.clearScrollableView()
            } else {
                mainActivity?.queuePanel()?.setScrollableView(listView, true, view, 0)
            }
        }
    }

    /**
     * An unmodified queue that is the local plugin's all-songs list, or the VK plugin's item 26,
     * shows the state title as a disabled label. Anything else shows the clickable
     * save-as-playlist string.
     */
    fun updateSaveAsPlaylistText() {
        val playItem = PlayingService.state
        val playPosition = playItem.itemId
        val currentAudios = PlayingService.state.isQueueUnmodified

        var clickable: Boolean
        val text = if (currentAudios && playItem.pluginId == LocalPlugin.pluginId && playPosition == LocalSection.DEFAULT.allSongs()) {
            (PlayingService.state.title ?: "").also {
                clickable = false
            }
        } else if (currentAudios && playItem.pluginId == VkPlugin.pluginPackage && playPosition == 26) {
            (PlayingService.state.title ?: "").also {
                clickable = false
            }
        } else {
            ResourcesHelper.getString(R.string.save_as_playlist).also {
                clickable = true
            }
        }

        textSaveAsPlaylist.text = text
        textSaveAsPlaylist.visibility = if (text == null) View.GONE else View.VISIBLE
        textSaveAsPlaylist.isClickable = clickable
        textSaveAsPlaylist.isEnabled = clickable
    }

    /**
     * Loads with a jump to the playing track and a label update, without refreshQueue's
     * panel-expanded check.
     */
    fun initializeListView() {
        AppLogger.logDebug("queue: initialize listview")
        loadQueue(true, false, true)
    }

    /**
     * With attach true, installs a listener; with false, removes it and also drops the adapter.
     */
    fun updateScrollListener(attach: Boolean) {
        listView.setOnScrollListener(
            if (!attach) null
            else
                object : AbsListView.OnScrollListener {
                    override fun onScroll(
                        view: AbsListView,
                        firstVisible: Int,
                        visibleCount: Int,
                        totalCount: Int
                    ) {
                        // The list counts as at its top only when position 0 is first and its
                        // view's top is exactly 0, or when no child views exist. For example,
                        // position 0 scrolled up by 12px gives top -12, so the result is false.
                        val firstVisibleItem = listView.firstVisiblePosition
                        var headerSelected = false
                        if (firstVisibleItem == 0) {
                            if (listView.childCount != 0) {
                                val topView = listView.getChildAt(0)
                                headerSelected = topView.top == 0
                            } else {
                                headerSelected = true
                            }
                        }
                        updatePanelExpanded(headerSelected)
                    }

                    override fun onScrollStateChanged(
                        view: AbsListView,
                        scrollState: Int
                    ) {
                    }
                }
        )
        // Releasing the adapter makes the next loadQueue build a new one.
        if (!attach && adapter != null) {
            AppLogger.logDebug("queue: destroyVk list view")
            adapter = null
            listView.adapter = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the addColorFilterListener registration made in initView.
        if (activity != null) {
            mainActivity!!.removeColorFilterListener(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Refreshes with a jump to the playing track and a label update. Posting the runnable
        // defers onQueueShown until the list's message queue runs it.
        refreshQueue(true, false, true)
        val activity = mainActivity
        listView.post(ScrollToPlayingRunnable(activity))
        // Only a fully expanded panel attaches the listener; an anchored one does not.
        if (activity!!.queuePanel().isExpanded()) {
            updateScrollListener(true)
        }
    }

    override fun update(observable: Observable, data: Any?) {
        // Called on each observed change; it reloads without scrolling or touching the label.
        refreshQueue(false, false, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        val drawable = GradientDrawable()
        drawable.setColor(ResourcesHelper.getColorValueFromAttr(R.attr.queue_background_color, activity!!))
        drawable.shape = GradientDrawable.RECTANGLE
        val cornersRadius = ResourcesHelper.dpToPxFloat(12f)
        // Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top corners are rounded, by 12dp.
        drawable.cornerRadii = floatArrayOf(
            cornersRadius,
            cornersRadius,
            cornersRadius,
            cornersRadius,
            0f,
            0f,
            0f,
            0f
        )
        view.findViewById<View>(R.id.linearBackground).setBackgroundDrawable(drawable)
        // The top padding is the status bar padding plus 5dp; the same height sizes the touch
        // strip below.
        val statusBarHeight = mainActivity!!.statusBarPadding + ResourcesHelper.dpToPx(5)
        val queueHeaderView = view.findViewById<View>(R.id.viewQueueHeader)
        view.setPadding(0, statusBarHeight, 0, 0)
        // Posted so that view.width is already measured; taps inside the padded top strip are
        // forwarded to the header, which toggles the panel.
        view.post {
            val rect = Rect(0, 0, view.width, statusBarHeight)
            view.touchDelegate = TouchDelegate(rect, queueHeaderView)
        }
        listView = view.findViewById<DragSortListView>(android.R.id.list)
        textSaveAsPlaylist = view.findViewById<TextView>(R.id.textSaveAsPlaylist)
        textSaveAsPlaylist.setOnClickListener {
            val activity = mainActivity
            activity?.saveQueueAsPlaylist()
        }
        queueHeaderView.setOnClickListener {
            val panelLayout = mainActivity!!.queuePanel()
            panelLayout.togglePanel()
        }
        listView.isFastScrollEnabled = false
        listView.isVerticalScrollBarEnabled = false
        // Tapping the current item goes to onCurrentItemClick; any other position flags a user
        // interaction and plays that position.
        listView.setOnItemClickListener { _, _, position, _ ->
            val activity = mainActivity
            if (adapter!!.isCurrentItem(position)) {
                activity!!.onCurrentItemClick()
            } else {
                PlayingService.userInteraction = true
                activity!!.playTrack(position)
            }
        }
        // Selects the item together with its drag handle; returning true consumes the long press.
        listView.setOnItemLongClickListener { _, view, position, _ ->
            adapter!!.selectItemView(position, view.findViewById(R.id.imageDrag))
            true
        }

        // Flinging an item sideways removes it, and the removal reaches
        // QueueListEditListener.remove. The result of setupDrag is asserted to be non-null.
        dragController = AbsTracksFragment.setupDrag(
            true,
            listView,
            adapter,
            QueueListEditListener(this),
            R.id.imageDrag
        )!!.apply {
            isRemoveEnabled = true
            removeMode = DragSortController.FLING_REMOVE
        }

        // Applies the current filter at once, then listens for later changes.
        onColorFilterChanged(AbsMainActivity.colorFilter)
        mainActivity!!.addColorFilterListener(this)
        // Перехватываем клики, чтобы они не доходили до view под очередью
        view.setOnClickListener(EmptyClickListener)

        val textPlayingNext = view.findViewById<TextView>(R.id.textPlayingNext)
        val drawable1 = resources.getDrawable(R.drawable.arrow_back_queue)
        val tint = ResourcesHelper.getColorFromAttr(R.attr.queue_arrow_tint_color, activity!!)
        // The tint is applied only when the attribute resolves to a colour.
        tint?.let {
            drawable1.setColorFilter(it, PorterDuff.Mode.SRC_ATOP)
        }
        textPlayingNext.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null)

        // Registers the header and the list with the system bar controller; this is skipped when
        // there is no absMainActivity.
        absMainActivity?.systemBarController?.run {
            addContents(
                listOfNotNull(
                    SystemBarController.createContent(view.findViewById(R.id.viewQueueHeader), false, true, true, true),
                    SystemBarController.createContent(view.findViewById(android.R.id.list), true, true, true, true)
                )
            )
        }
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        dragController?.let {
            AbsTracksFragment.applyShadowBackground(it)
        }
    }

    /**
     * Does nothing while the panel is collapsed. After loading, the label is shown only if the
     * queue holds at least one audio; otherwise it is INVISIBLE and keeps its space.
     */
    fun refreshQueue(
        scrollToPlaying: Boolean,
        scrollWithSmoothing: Boolean,
        updateSaveAsPlaylistText: Boolean
    ) {
        if (!isPanelExpanded) {
            return
        }
        loadQueue(scrollToPlaying, scrollWithSmoothing, updateSaveAsPlaylistText)
        textSaveAsPlaylist
            .visibility =
            if (PlayingService.audios.size() > 0) View.VISIBLE else View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to the adapter's action controller, so the adapter must already
        // exist.
        PlaybackFragment.handleActivityResult(adapter!!.getActionController(), requestCode, resultCode, data)
    }


    private fun loadQueue(
        scrollToPlaying: Boolean,
        scrollWithSmoothing: Boolean,
        saveAsPlaylistText: Boolean
    ) {
        // Skips all loading while the fragment is stale.
        if (isStale) {
            return
        }
        // The first load creates a compact adapter that highlights the playing track and binds it.
        // Later loads rebind the existing adapter to the current audios with a fresh action
        // controller.
        if (adapter == null) {
            adapter = QueueAdapter(
                PlayingService.audios,
                activity!!,
                PlayingService.audios
                    .createActionController(
                        this,
                        false
                    )!!
            ).apply {
                setCompactMode(true)
                setHighlightPlaying(true)
                listView.adapter = this
            }
        } else {
            adapter?.updateHolder(
                PlayingService.audios,
                PlayingService.audios
                    .createActionController(
                        this,
                        false
                    )!!
            )
        }
        // With smoothing on, the list scrolls to the current position; with it off, it jumps there
        // by selection.
        if (scrollToPlaying) {
            with(AbsTracksFragment) {
                if (scrollWithSmoothing) {
                    scrollToPosition(listView, PlayingService.currentPosition)
                } else {
                    setSelectionAt(listView, PlayingService.currentPosition)
                }
            }
        }

        if (saveAsPlaylistText) {
            updateSaveAsPlaylistText()
        }
    }
}
