/*
 * Open class holding a fragment, built from it and a state.
 */
package air.stellio.player.Datas.x

import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.BaseFragment

open class FragmentHolder(
    val fragment: BaseFragment,
    state: AbsState<*>
)
