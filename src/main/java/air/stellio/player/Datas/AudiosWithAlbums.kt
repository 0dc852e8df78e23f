package air.stellio.player.Datas

import air.stellio.player.Datas.local.AlbumItem
import air.stellio.player.Datas.main.LocalAudios

/**
 * The tracks of an artist or a genre together with the albums they belong to, shown as a strip
 * above the list.
 */
class AudiosWithAlbums(override val audios: LocalAudios, val albums: List<AlbumItem>) : AudioSource<LocalAudios>
