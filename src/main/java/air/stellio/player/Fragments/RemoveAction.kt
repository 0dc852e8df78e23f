/*
 * Queue edit that removes the audio at the stored index when invoked.
 */
package air.stellio.player.Fragments

import air.stellio.player.Datas.main.AbsAudios

class RemoveAction(private val which: Int) : (AbsAudios<*>) -> Unit {
    override fun invoke(audios: AbsAudios<*>) {
        audios.removeAt(which)
    }
}
