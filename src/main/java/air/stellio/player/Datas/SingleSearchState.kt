/*
 * Audio search category whose controller comes from calling createActionController on the results
 * with true, then casting to SingleActionListController. If that call returns another controller
 * type, the cast throws ClassCastException.
 */
package air.stellio.player.Datas

import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.actioncontroller.SingleActionListController

abstract class SingleSearchState(title: String?,
                                 searchDisplayItems: AbsAudios<*>,
                                 expanded: Boolean,
                                 state: AbsState<*>):
        AbsAudiosSearchCategory<AbsState<*>, AbsAudios<*>>(title, searchDisplayItems, expanded, state) {

    override fun createController(fragment: BaseFragment) = (results).createActionController(fragment, true) as SingleActionListController<*>


}
