/*
 * Builds a queue snapshot from the current track's index in a list, and checks whether a repeat
 * mode is 1 or 3.
 */
@file:JvmName("StateFactory")

package air.stellio.player.Datas.states

import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Services.PlayingService

fun createSnapshot(list: AbsAudios<*>, shouldResetFound: Boolean): QueueSnapshot {
    val actualIndex = PlayingService.indexOfCurrentTrack(list)
    // A track that isn't found (a negative index) is reported at position 0 with found false.
    val currentIndex = if (actualIndex < 0) 0 else actualIndex
    return QueueSnapshot(list, shouldResetFound, currentIndex, actualIndex >= 0)
}

fun isRepeatMode(repeatMode: Int) = repeatMode == 1 || repeatMode == 3
