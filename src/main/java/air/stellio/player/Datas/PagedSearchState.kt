/*
 * Search category over a SimpleDataList that keeps a second state, currentState, beside the one
 * passed to SearchCategory, and requires subclasses to build a fragment for each page position.
 */
package air.stellio.player.Datas

import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.BaseFragment

abstract class PagedSearchState<STATE: AbsState<*>>(title: String?,
                                                    searchDisplayItems: SimpleDataList,
                                                    expanded: Boolean,
                                                    state: STATE,
                                                    protected val currentState: STATE): SearchCategory<STATE, SimpleDataList>(title, searchDisplayItems, expanded, state) {

    abstract fun createFragment(position: Int): BaseFragment
}
