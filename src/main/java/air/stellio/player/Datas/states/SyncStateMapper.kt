/*
 * Maps each loaded audio source to a snapshot of its audios with the reset flag false, through one
 * shared instance.
 */
package air.stellio.player.Datas.states

import air.stellio.player.Datas.AudioSource
import io.reactivex.functions.Function

class SyncStateMapper : Function<AudioSource<*>, QueueSnapshot> {
    override fun apply(audioSource: AudioSource<*>) =
        createSnapshot(audioSource.audios, false)

    companion object {
        val instance = SyncStateMapper()
    }
}
