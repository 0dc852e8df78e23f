/*
 * Adapts a VK playlist model into an AudiosData source. It exposes the title, subtitle, cover,
 * artist and a formatted listen count, while loading of the tracks stays with the VkAudios loader.
 */
package air.stellio.player.vk.data

import air.stellio.player.Datas.AudiosData
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.formatWithDecimalFormat
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.plugin.VkAudios

import io.reactivex.Observable

import java.util.concurrent.Callable

internal class VkPlaylistSource(audiosLoader: VkAudios, val playlistData: PlaylistVk) : AudiosData<VkAudios>(audiosLoader) {
    override fun getTopImageResId(): Int =
        R.attr.playlist_top_image_default

    override fun getTrackNames(): Observable<List<String>> =
        Observable.fromCallable<List<String>>(Callable<List<String>> { playlistData.covers })

    override fun getTitle(): String =
        playlistData.title

    fun getSubtitle(): String {
        return playlistData.subtitle
    }

    fun getCoverUrl(): String? {
        return playlistData.coverUrl
    }

    val listenCountText: String?
        get() {
            // Returns null when there is no listen count. Otherwise it joins the localized label
            // and the number formatted by formatWithDecimalFormat into "label: value".
            if (playlistData.listenCount != null) {
                return String.format("%s: %s",
                    ResourcesHelper.getString(R.string.playlist_listen_count), playlistData.listenCount.formatWithDecimalFormat())
            } else
                return null
        }

    val artistName: String
        get() = playlistData.artistName
}
