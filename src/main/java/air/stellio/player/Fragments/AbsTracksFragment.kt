package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Adapters.SelectableAudiosAdapter
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.AudiosData
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.actioncontroller.AbsTracksActionController
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.ResourcesHelper
import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import kotlin.random.Random

/**
 * A list of tracks: tapping a track plays the list from it, a long press starts the
 * multi-selection, lists that allow it reorder by drag, and a list with header data (album,
 * playlist) gets its header above the tracks.
 */
abstract class AbsTracksFragment<STATE : AbsState<*>, ADAPTER : SelectableAudiosAdapter>
    : AbsListFragment<STATE, ADAPTER, AudioSource<*>>(), DragSortListView.DropListener {

    private var headerHolder: TopPanelHolder? = null

    /** The multi-selection (action mode) of this list, made by its state. */
    val actionController: AbsTracksActionController by lazy { state.getActionController(this) }

    protected abstract fun createAdapter(audios: AudioSource<*>): ADAPTER

    /** The rows follow their list: a track removed or retagged there (on any thread) is redrawn on the main thread. */
    private val listObserver = java.util.Observer { _, _ -> App.handler.post { adapter?.notifyDataSetChanged() } }

    /** Whether the skin tints the shuffle button of the playlist top panel. */
    protected val isShuffleColored: Boolean by lazy {
        ResourcesHelper.getBooleanFromAttr(R.attr.playlist_top_shuffle_colored, context!!)
    }

    override fun createActionController(data: AudioSource<*>): AbsContextMenuController =
        data.audios.createActionController(this, true)!!

    override fun onDataLoaded(data: AudioSource<*>, showProgress: Boolean, justUpdate: Boolean) {
        super.onDataLoaded(data, showProgress, justUpdate)
        bindDataLoad(data)
    }

    override fun bindData(data: AudioSource<*>) {
        setDataWithHeader(data, true, true)
    }

    /**
     * Header data shows in the list header; the tracks go to the adapter.
     */
    open fun setDataWithHeader(data: AudioSource<*>, notify: Boolean, fromDb: Boolean) {
        if (data is AudiosData<*>) {
            val holder = headerHolder ?: createHeaderHolder().also { holder ->
                headerHolder = holder
                (listView as? ListView)?.addHeaderView(holder.root, null, false)
                bindPlaylistTopHolderOnce(holder, data)
            }
            bindPlaylistHeader(holder, data, false, fromDb)
        }
        setData(data)
    }

    fun setData(data: AudioSource<*>) {
        val current = adapter
        current?.audioList?.deleteObserver(listObserver)
        data.audios.addObserver(listObserver)
        if (current == null) {
            adapter = createAdapter(data)
        } else {
            current.updateHolder(data, createActionController(data))
        }
        if (shouldShowEmptyMessage && data.audios.size() == 0) setEmptyState(state.stateName, "")
    }

    /** Lists with rows besides tracks (folders) keep the empty message off. */
    protected open val shouldShowEmptyMessage = true

    /** The list row of the track at position; rows before the tracks shift it. */
    open fun getListPosition(position: Int): Int = position

    open fun createHeaderHolder(): TopPanelHolder =
        TopPanelHolder(layoutInflater.inflate(
            ResourcesHelper.resolveAttrResourceId(R.attr.album_top_layout, requireContext()), listView as ListView?, false))

    open fun bindPlaylistTopHolderOnce(holder: TopPanelHolder, data: AudiosData<*>) {
        applyHolderColors(holder)
    }

    open fun bindPlaylistHeader(holder: TopPanelHolder, data: AudiosData<*>, isNR: Boolean, fromDb: Boolean) {
        bindHolder(holder, data)
    }

    open fun bindHolder(holder: TopPanelHolder, data: AudiosData<*>) {
        holder.textTitle?.text = data.getTitle()
        holder.imageIcon?.let { icon ->
            icon.hierarchy.setPlaceholderImage(ResourcesHelper.resolveAttrResourceId(data.getTopImageResId(), requireContext()))
            icon.setImageURI(data.audios.getOrNull(0)?.getCoverUrlSync(true))
        }
    }

    open fun applyHolderColors(holder: TopPanelHolder) {
        holder.textTitle?.setTextColor(AbsMainActivity.currentColor.takeIf { it != 0 } ?: return)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter?.audioList?.deleteObserver(listObserver)
        headerHolder = null
    }

    /** Whether this list is the queue that plays now. */
    fun isPlayingThisList(): Boolean = PlayingService.state == state

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val index = position - ((listView as? ListView)?.headerViewsCount ?: 0)
        val adapter = adapter ?: return
        if (actionController.isActionModeActive) {
            if (view != null) actionController.onItemSelected(view, index)
            return
        }
        if (index in 0 until adapter.audioList.size()) playFromList(index, 0)
    }

    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        val index = position - ((listView as? ListView)?.headerViewsCount ?: 0)
        if (view == null || index < 0 || adapter == null) return false
        if (actionController.isActionModeActive) actionController.onItemSelected(view, index)
        else {
            actionController.startActionMode()
            adapter?.enterSelectionMode(index, view)
        }
        return true
    }

    /**
     * Plays this list from the track; the icon names where the request came from.
     */
    fun playFromList(index: Int, iconRes: Int) {
        val audios = adapter?.audioList ?: return
        PlayingService.userInteraction = true
        mainActivity?.playAudios(audios, index, false, true, true)
    }

    fun playFirstTrack() {
        playFromList(0, 0)
    }

    fun playShuffled() {
        val audios = adapter?.audioList ?: return
        if (audios.size() == 0) return
        mainActivity?.playAudios(audios, Random.nextInt(audios.size()), true, true, true)
    }

    /** The storage picker's answers that the multi-selection asked for go back to it. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        actionController.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** A drop moves the track in the list (and in the queue when it is the playing one). */
    override fun drop(from: Int, to: Int) {
        onDrop(from, to)
    }

    open fun onDrop(from: Int, to: Int) {
        if (from == to) return
        val audios = adapter?.audioList ?: return
        audios.moveItem(from, to, true)
        if (isPlayingThisList()) {
            mainActivity?.refreshPlaylistViews()
        }
        adapter?.notifyDataSetChanged()
    }

    companion object {

        /**
         * Makes the list sortable by its drag handle (and removable by fling through the
         * returned controller). Null when the list is no drag-sort list.
         */
        fun setupDrag(enabled: Boolean, listView: AbsListView?, adapter: Any?,
                      listener: DragSortListView.DragSortListener, handleId: Int): DragSortController? {
            val list = listView as? DragSortListView ?: return null
            val controller = DragSortController(list)
            controller.setDragHandleId(handleId)
            controller.isSortEnabled = enabled
            list.setFloatViewManager(controller)
            list.setOnTouchListener(controller)
            list.isDragEnabled = enabled
            list.setDragSortListener(listener)
            return controller
        }

        /** The dragged row floats over a translucent accent. */
        fun applyShadowBackground(controller: DragSortController) {
            controller.setBackgroundColor(ColorUtils.withAlpha(AbsMainActivity.currentColor, 0x60))
        }

        fun scrollToPosition(listView: AbsListView?, position: Int) {
            listView?.smoothScrollToPosition(position)
        }

        fun setSelectionAt(listView: AbsListView?, position: Int) {
            listView?.setSelection(position)
        }
    }
}
