/*
 * Shows one section of the local music library as a list backed by a CursorList that lives in a
 * CursorListHolder view model. Data arrives through onDataLoaded, which binds a non-empty list and
 * shows an empty-state subtitle for an empty one. bindData builds the adapter on first use through
 * the subclass's createAdapter and afterwards swaps its items and action controller.
 * Pull-to-refresh starts a media scan, and long clicks select rows.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.Adapters.AbsItemsAdapter
import air.stellio.player.Datas.DataViewModel
import air.stellio.player.Datas.local.CursorList
import air.stellio.player.Datas.local.CursorListHolder
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.FileUtils

import android.view.Gravity
import android.view.View
import android.widget.AdapterView

import androidx.lifecycle.ViewModelProviders

abstract class AbsLocalFragment<ADAPTER : AbsItemsAdapter<DATA_ITEM, *>, DATA_ITEM : LocalDataItem> :
        AbsListFragment<LocalState, ADAPTER, CursorList<DATA_ITEM>>() {
    private var cursorMode = false

    override fun hasDividerHeight() = cursorMode

    /**
     * The holder is scoped to this fragment, so loaded data survives configuration changes; the
     * cast assumes the holder's list has this subclass's item type.
     */
    override fun createDataViewModel(): DataViewModel<CursorList<DATA_ITEM>> =
            ViewModelProviders.of(this).get(CursorListHolder::class.java) as DataViewModel<CursorList<DATA_ITEM>>

    override fun bindData(data: CursorList<DATA_ITEM>) {
        if (adapter == null) {
            createAdapter(data)
        } else {
            // The controller is built from the new list, so context actions act on the rows about
            // to be shown.
            adapter!!.setActionController(createActionController(data))
            (adapter!!.getItems() as CursorList<DATA_ITEM>).close()
            adapter!!.updateItems(data)
        }
    }

    /**
     * Implementations must set adapter; if it stays null, every bindData call lands here again.
     */
    protected abstract fun createAdapter(data: CursorList<DATA_ITEM>)

    override fun getSearchFragment(): SearchResultFragment = LocalSearchResultFragment()

    override fun onQueueEnded() = showWaitIndicator(Gravity.CENTER)

    override fun onItemLongClick(
            adapterView: AdapterView<*>,
            view: View,
            i: Int,
            l: Long
    ): Boolean {
        val checkImageView = view.findViewById<View>(R.id.imageDots)
        // Returning true consumes the long click, so onItemClick does not also fire for it.
        adapter!!.selectItemView(i, checkImageView)
        return true
    }

    override fun onProgress(progress: Int) {}

    /**
     * Passed as the second argument to the empty-list subtitle in onDataLoaded.
     */
    protected open val fragmentKey: String
        get() = getString(R.string.nothing_found_pull)

    override fun onNeedToRefresh(
            refreshCovers: Boolean,
            refreshArtists: Boolean,
            artistId: Int?,
            positions: ArrayList<Int>?
    ) {
        // Only a one-position artist refresh drops a cached cover first; with two positions, or
        // with null, nothing is removed before the base refresh runs.
        if (refreshArtists && positions != null && positions.size == 1) {
            val someAdapter = adapter
            if (someAdapter != null) {
                someAdapter.removeCover(positions[0])
            }
        }
        super.onNeedToRefresh(refreshCovers, refreshArtists, artistId, positions)
    }

    override fun onDataLoaded(data: CursorList<DATA_ITEM>, showProgress: Boolean, justUpdate: Boolean) {
        super.onDataLoaded(data, showProgress, justUpdate)
        // The wait indicator is shown when storage is unmounted, but loaded data is still bound
        // below.
        if (!FileUtils.isStorageMounted())
            showWaitIndicator(Gravity.CENTER)
        // An empty list leaves the adapter untouched and only sets the nothing_found subtitle.
        if (!data.isEmpty()) {
            bindDataLoad(data)
        } else
            setEmptySubtitleRes(R.string.nothing_found, fragmentKey)
    }

    override fun onRefreshStarted(view: View?) {
        // A click while MediaScanner.isScanning is set is logged as an IllegalStateException, but the
        // media scan still starts.
        if (MediaScanner.isScanning) Errors.logError(IllegalStateException())
        mainActivity!!.scan(true)
    }
}
