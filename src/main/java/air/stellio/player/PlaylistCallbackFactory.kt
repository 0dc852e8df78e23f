/*
 * Each call creates a new NotifyPlaylistChangedAction for the held activity and returns it as a
 * state callback.
 */
package air.stellio.player

import air.stellio.player.Datas.states.AbsState

class PlaylistCallbackFactory(private val activity: MainActivity) : () -> (AbsState<*>) -> Unit  {

    override fun invoke() = NotifyPlaylistChangedAction(activity)
}
