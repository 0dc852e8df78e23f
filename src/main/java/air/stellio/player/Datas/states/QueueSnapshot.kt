package air.stellio.player.Datas.states

import air.stellio.player.Datas.main.AbsAudios

/**
 * Contains list and the position of the current track in it
 *
 * @param list - the queue list
 * @param index - position of the current track, 0 if it wasn't found
 * @param found - whether the current track was found in the list
 */
class QueueSnapshot(val list: AbsAudios<*>, exactlyList: Boolean, val index: Int, val found: Boolean)
