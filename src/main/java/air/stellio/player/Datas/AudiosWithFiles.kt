package air.stellio.player.Datas

import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Fragments.local.LocalFolder

/**
 * The tracks of a folder together with its subfolders, which the folder list shows first.
 */
class AudiosWithFiles(override val audios: LocalAudios, val files: Array<LocalFolder>) : AudioSource<LocalAudios>
