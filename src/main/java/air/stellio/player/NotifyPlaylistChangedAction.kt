package air.stellio.player

import air.stellio.player.Datas.events.MessageEvent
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
        queueFragment?.updateSaveAsPlaylistText()
        activity.refreshPlaylistViews()
        PlayingService.currentAudios().updateState(state)
        EventBus.getDefault().post(MessageEvent("io.stelio.player.action.service-should-notify-shuffle"))
        EventBus.getDefault().post(MessageEvent("air.stellio.player.action.PlaylistChanged"))
    }
}
