/*
 * Base for the VK list screens. onCreate reads a VkState from the arguments. The loaded list then
 * goes to the subclass's bindData, or to a nothing-found subtitle when it is empty. The
 * previous-state chain kept in VkState drives back navigation and the placeholder screen. state
 * must be set in onCreate before the other overrides read it, since most of them branch on its
 * itemId, filter or hasPrevious.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Adapters.AbsItemsAdapter
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.R
import air.stellio.player.vk.plugin.VkState
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.Fragment

abstract class AbsVkFragment<DATA, ADAPTER : AbsItemsAdapter<DATA, *>> :
    AbsListFragment<VkState, ADAPTER, List<DATA>>() {

    override fun isFirstLoadPending(): Boolean = true

    override fun getPlaceholderFragment(): Fragment?
        {
            if (!state.hasPrevious) return null

            // The restored state is assigned before the switch, so the placeholder is chosen from
            // it and built with it; a null result returns null without trying super.
            val prevState = state.restorePrevious() ?: return null
            state = prevState

            val placeHolder: BaseFragment? = if (state.filter != null) {
                when (state.itemId) {
                    19 -> FriendsVkFragment()
                    20 -> GroupsVkFragment()
                    else -> VkSearchResultFragment()
                }
            } else {
                // Ids not matched here fall back to super; e.g. id 9 opens a MyMusicHostFragment,
                // whose getDefaultTab(9) is position 1.
                when (state.itemId) {
                    7, 9, 12 -> MyMusicHostFragment()
                    21, 22 -> NewsHostFragment()
                    24 -> FriendsVkFragment()
                    25 -> GroupsVkFragment()
                    else -> null
                }
            }
            return placeHolder?.withState(state) ?: super.getPlaceholderFragment()
        }

    override fun getSearchFragment(): SearchResultFragment =
          VkSearchResultFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if no VkState was passed under extra.state.
        state = arguments!!.getParcelable<VkState>("extra.state")!!
    }

    override fun isTabletLayout(): Boolean =
          state.hasPrevious || super.isTabletLayout()

    override fun onBackPressed(): Boolean {
        val e = super.onBackPressed()
        if (!e) {
            val prevState = state.restorePrevious()
            if (prevState != null) {
                state = prevState
            }
        }
        return e
    }

    override fun onItemLongClick(
        adapterView: AdapterView<*>,
        view: View,
        i: Int,
        l: Long
    ): Boolean {
        // Header rows have no item menu
        if (adapter?.isHeaderPosition(i) != true) {
            // Positions count header rows, so the index is converted to a data index before the
            // item's menu is anchored on its dots icon.
            adapter!!.selectItemView(adapter!!.toDataPosition(i), view.findViewById(R.id.imageDots))
        }
        return true
    }

    override fun onDataLoaded(data: List<DATA>, refresh: Boolean, cached: Boolean) {
        super.onDataLoaded(data, refresh, cached)
        if (data.size > 0)
            bindData(data)
        else
            runAfterLoad {
                setEmptySubtitleRes(R.string.nothing_found, getString(R.string.nothing_found_pull))
            }
    }

    override fun onProgress(progress: Int) {}
    override fun onComplete() {}
}
