package air.stellio.player.Datas

import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState

/**
 * A category whose results are tracks, which can be played as a queue.
 */
abstract class AbsAudiosSearchCategory<STATE : AbsState<*>, AUDIOS : AbsAudios<*>>(
        title: String?,
        results: AUDIOS,
        expanded: Boolean,
        state: STATE) : SearchCategory<STATE, AUDIOS>(title, results, expanded, state)
