/*
 * Pairs LocalAudios with a PlaylistData that supplies the title and track names; the top image is
 * the playlist default attribute.
 */
package air.stellio.player.Datas

import air.stellio.player.Datas.local.PlaylistData
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.R

class PlaylistAudios(audios: LocalAudios,
                     private val playlistData: PlaylistData) : AudiosData<LocalAudios>(audios) {

    override fun getTrackNames() = playlistData.getTrackNames()

    /**
     * The playlist's name.
     */
    override fun getTitle() = playlistData.title

    override fun getTopImageResId() = R.attr.playlist_top_image_default
}
