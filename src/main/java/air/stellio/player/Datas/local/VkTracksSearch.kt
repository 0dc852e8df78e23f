/*
 * Search state that opens a TracksVkFragment built from state.clone(). The clone has its previous
 * search fragment, previous filter and queueModified reset before use.
 */
package air.stellio.player.Datas.local

import air.stellio.player.Datas.SingleSearchState
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.vk.fragments.TracksVkFragment

class VkTracksSearch(
    query: String?,
    searchDisplayItems: AbsAudios<*>,
    addToBackStack: Boolean,
    state: AbsState<*>
) : SingleSearchState(query, searchDisplayItems, addToBackStack, state) {
    override fun createFragment(): BaseFragment =
        TracksVkFragment().withState(state.clone().also {
            it.previousFragmentInSearch = null
            it.previousFilter = null
            it.queueModified = 0
        })
}
