package air.stellio.player.Helpers

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Services.PlayingService

/**
 * Passes a tag edit on to the play queue: the edited track takes the place of its old copy, and
 * when it is the track playing, the service shows the new tags (notification, widgets, screens).
 */
class AudioUpdateManager private constructor() {

    fun onAudioUpdated(oldAudio: AbsAudio, newAudio: AbsAudio) {
        val audios = PlayingService.audios
        val index = audios.indexOf(oldAudio)
        if (index < 0) return
        // The edited track is the same kind of audio as the one it replaces.
        @Suppress("UNCHECKED_CAST")
        (audios as AbsAudios<AbsAudio>).insertItem(index, newAudio, true)
        if (index == PlayingService.currentPosition) {
            PlayingService.instance?.onTrackChanged(newAudio, index)
        }
    }

    companion object {
        private val instance = AudioUpdateManager()

        fun getInstance(): AudioUpdateManager = instance
    }
}
