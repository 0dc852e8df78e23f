package air.stellio.player.Datas

import air.stellio.player.Datas.main.AbsAudios

/**
 * Anything a track list is built from: a plain list of audios or a list wrapped with the extra data
 * its screen header shows (albums, folders, playlist).
 */
interface AudioSource<out T : AbsAudios<*>> {
    val audios: T
}
