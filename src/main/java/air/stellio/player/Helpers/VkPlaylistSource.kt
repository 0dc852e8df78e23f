/*
 * Checks and creates playlists for VK audio as Rx chains over VkApi. checkPlaylistName loads the
 * current user's playlists, using the first track of the playing VkAudios queue, and reports
 * whether any title equals the name; a non-VK or empty queue, or any error, yields false.
 * createPlaylist adds a playlist, fetches it again by owner id, id and access key, saves audioList
 * into it and emits a VkState for the new playlist.
 */
package air.stellio.player.Helpers

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Services.PlayingService
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.plugin.VkAudios
import air.stellio.player.vk.plugin.VkState

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class VkPlaylistSource: PlaylistCreator() {
    override fun checkPlaylistName(playlistName: String): Observable<Boolean> {
        val vkAudios = (PlayingService.audios as? VkAudios)
            ?.takeIf { !it.list.isNullOrEmpty() }
            ?: return Observable.just(false)
        // The queue is non-empty at this point, so index 0 exists.
        val firstVkEntry = vkAudios.get(0) as VkAudio

        return VkApi.getUserPlaylists(VkAccount.getInstance().userId, firstVkEntry)
            .map(PlaylistExistsPredicate(playlistName))
            .onErrorResumeNext(PlaylistCheckErrorHandler(playlistName))
    }

    override fun createPlaylist(playlistName: String, audioList: List<AbsAudio>): Observable<AbsState<*>> =
        VkApi.addPlaylist(playlistName)
            .flatMap(PlaylistTracksMapper)
            .flatMap(AddPlaylistMapper(audioList, playlistName))

    private object PlaylistTracksMapper : Function<PlaylistVk, Observable<PlaylistVk>> {
        override fun apply(p: PlaylistVk): Observable<PlaylistVk> =
            VkApi.getPlaylistVk(p.ownerId, p.id, p.accessKey)
    }

    private class AddPlaylistMapper(val audioList: List<AbsAudio>, val playlistName: String) :
        Function<PlaylistVk, Observable<VkState>> {
        override fun apply(d: PlaylistVk): Observable<VkState> {
            return VkApi.savePlaylist(d.accessKey, d, audioList as List<VkAudio>)
                .map {
                    // The state carries the saved playlist's name, owner id, id and access key.
                    VkState(
                        26,
                        playlistName,
                        itemOwnerId = d.ownerId,
                        itemSecondId = d.id,
                        itemAccessHash = d.accessKey
                    )
                }
        }
    }

    private class PlaylistExistsPredicate(val playlistName: String) : Function<List<PlaylistVk>, Boolean> {
        /**
         * Exact, case-sensitive title match; an empty playlist list gives false.
         */
        override fun apply(it: List<PlaylistVk>): Boolean =
            it.any { pl ->
                pl.title == playlistName
            }

    }


    private class PlaylistCheckErrorHandler(val playlistName: String) : Function<Throwable, ObservableSource<out Boolean>> {
        /**
         * The error is logged and turned into false, so a failed lookup reads the same as a name
         * that is not taken.
         */
        override fun apply(error: Throwable): Observable<Boolean> {
            AppLogger.logException("An error occurred during checking the existence of the playlist: $playlistName", error)
            return Observable.just(false)
        }
    }
}
