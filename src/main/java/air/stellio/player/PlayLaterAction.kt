/*
 * Appends the captured items to the end of the given audio list, after everything already in it.
 */
package air.stellio.player

import air.stellio.player.Datas.main.AbsAudios

class PlayLaterAction(private val list: List<*>) : (AbsAudios<*>) -> Unit {

    override fun invoke(audios: AbsAudios<*>) {
        audios.addAll(list)
    }
}
