/*
 * Propagates a changed playlist state. The state is saved, the queue text and playlist views are
 * refreshed, and the state is installed on the playing service's audio list. Two EventBus messages
 * follow: one asks the service to notify shuffle, and one announces the playlist change.
 */
package air.stellio.player

import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Services.PlayingService
import air.stellio.player.vk.plugin.VkState
import org.greenrobot.eventbus.EventBus

class NotifyPlaylistChangedAction(private val activity: MainActivity) : (AbsState<*>) -> Unit {

    override fun invoke(state: AbsState<*>) = notifyPlaylistChanged(state)

    private fun notifyPlaylistChanged(state: AbsState<*>) {
        (state as? VkState)?.pushEmptyPrevious()
        state.saveState(false)
        val queueFragment = activity.findQueueFragment()
        // The queue fragment may be absent; null simply skips the text update.
        queueFragment?.updateSaveAsPlaylistText()
        activity.refreshPlaylistViews()
        // The state is set before the two events are posted, so their listeners see the new state
        // on the service.
        PlayingService.audios.state = state
        EventBus.getDefault().post(MessageBundleBuilder("io.stelio.player.action.service-should-notify-shuffle"))
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.PlaylistChanged"))
    }
}
