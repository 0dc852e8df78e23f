package air.stellio.player

import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Services.PlayingService

class PlayNextAction(private val list: List<*>) : (AbsAudios<*>) -> Unit {

    override fun invoke(audios: AbsAudios<*>) {
        val size = audios.size()
        // Insert right after the currently playing track when it lies within the list
        val position = when {
            size == 0 -> 0
            size > PlayingService.currentPosition -> PlayingService.currentPosition + 1
            else -> size - 1
        }
        audios.insertAll(position, list)
    }
}
