package air.stellio.player.Fragments.local

import air.stellio.player.Adapters.AbsItemsAdapter
import air.stellio.player.Datas.local.CursorList
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.actioncontroller.SingleActionLocalController
import air.stellio.player.menu.LocalSection

import android.os.Bundle
import android.view.View
import android.widget.AdapterView

abstract class AbsAlbumArtistFragment<ADAPTER : AbsItemsAdapter<DATA_ITEM, *>, DATA_ITEM : LocalDataItem> :
        AbsLocalFragment<ADAPTER, DATA_ITEM>() {
    // Section that lists the tracks of an item picked in this section
    private val sortMode: Int
        get() = when (sortId) {
            // Picking an album, artist or genre opens its tracks. Any other section falls back
            // to the default track list.
            LocalSection.DEFAULT.albums() -> LocalSection.DEFAULT.album()
            LocalSection.DEFAULT.artists() -> LocalSection.DEFAULT.artist()
            LocalSection.DEFAULT.genres() -> LocalSection.DEFAULT.genre()
            else -> LocalSection.DEFAULT.allSongs()
        }

    protected open val filter: String? = null

    protected abstract val sortId: Int

    /**
     * The current state is copied with three changes: the track section, the picked item's title,
     * and this fragment's filter.
     */
    open fun createStateFor(item: DATA_ITEM): LocalState =
            state.copyWith(
                    sortMode, item.title, filter
            )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The state is rebuilt on every creation. It takes its filter from the "filter" argument
        // and its extraFilter from the overridable filter.
        state = LocalState(
                item = sortId,
                filter = arguments?.getString("filter", null),
                path = filter
        )
        // Scroll data is restored only on a fresh creation, not when the fragment is recreated
        // from saved state.
        if (savedInstanceState == null) {
            restoreScrollPositionData(state)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // This assumes the adapter already exists, meaning data arrived before any click.
        val fragment = TracksLocalFragment().withState(createStateFor(adapter!!.getItemAt(position)))
        fragment.putArgs { transferScrollPositionData(this) }
        switchContent(fragment, true)
    }

    override fun createActionController(data: CursorList<DATA_ITEM>): AbsContextMenuController =
            SingleActionLocalController(
                    this,
                    state,
                    data
            )

    override fun onComplete() {
    }
}
