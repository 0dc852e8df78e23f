package air.stellio.player.vk.fragments

import air.stellio.player.Datas.AudioSource
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.getTracks
import air.stellio.player.vk.plugin.VkAudios
import io.reactivex.Observable

/**
 * The tracks of a feed: the news (item 21), the liked posts (22) or a wall (7 your own, 9 a friend's, 12 a group's), with the audios of
 * reposts and attached playlists.
 */
class NewsVkFragment : TracksVkFragment() {

    override fun createSource(): Observable<AudioSource<*>> {
        val feed = when (state.itemId) {
            22 -> VkApi.getLikesNewsFeed("")
            7, 9, 12 -> VkApi.getWall(state.effectiveOwnerId, "")
            else -> VkApi.getNewsFeed("")
        }
        return feed.map<AudioSource<*>> { VkAudios(state, it.getTracks(emptyList())) }
    }
}
